/*
 * Stand-in for the host platform: a condition "property operator value" with further conditions
 * joined by and/or (which change this filter and return it). Evaluated on the rows of the
 * in-memory store: the conditions are read like SQL, "and" binding tighter than "or"; a nested
 * filter counts as one parenthesised condition. Property paths may go through references and
 * entries ("org.number", "items.goods_name"). A stored value that was never set compares as the
 * blank value of the given value's type (0, "", false), like a column's default.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the compared value (the host's internal setter, used by list filter plug-ins). */
    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The joined conditions; with deep, also those joined to them, in order. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (deep) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        if (!nests.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (QFilterNest nest : nests) {
                Map<String, Object> item = nest.getFilter().toMap();
                item.put("op", nest.getOp());
                list.add(item);
            }
            map.put("nests", list);
        }
        return map;
    }

    /** The property paths this filter and its joined conditions read. */
    public void collectProperties(Collection<String> into) {
        if (!isConstant(property)) {
            into.add(property);
        }
        for (QFilterNest nest : nests) {
            nest.getFilter().collectProperties(into);
        }
    }

    /** Evaluates the filter on one row; valueOf gives the value of a property path of that row. */
    public boolean test(Function<String, Object> valueOf) {
        boolean anyGroup = false;
        boolean group = matches(valueOf);
        for (QFilterNest nest : nests) {
            if (OR.equals(nest.getOp())) {
                anyGroup = anyGroup || group;
                group = nest.getFilter().test(valueOf);
            } else {
                group = group && nest.getFilter().test(valueOf);
            }
        }
        return anyGroup || group;
    }

    private static boolean isConstant(String property) {
        return property != null && property.matches("\\d+");
    }

    private boolean matches(Function<String, Object> valueOf) {
        Object actual = isConstant(property) ? Long.valueOf(property) : Values.plain(valueOf.apply(property));
        switch (cp) {
            case "is null":
                return actual == null || actual instanceof String && ((String) actual).trim().isEmpty();
            case "is not null":
                return !(actual == null || actual instanceof String && ((String) actual).trim().isEmpty());
            case "=":
            case "==":
                return Values.same(orBlank(actual, value), value);
            case "!=":
            case "<>":
                return !Values.same(orBlank(actual, value), value);
            case ">":
                return ordered(actual) && Values.compare(orBlank(actual, value), value) > 0;
            case ">=":
                return ordered(actual) && Values.compare(orBlank(actual, value), value) >= 0;
            case "<":
                return ordered(actual) && Values.compare(orBlank(actual, value), value) < 0;
            case "<=":
                return ordered(actual) && Values.compare(orBlank(actual, value), value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual, value);
            case "not like":
                return !like(actual, value);
            case "ftlike":
                return ftlike(actual);
            default:
                throw new IllegalArgumentException("unknown compare type " + cp + " in filter on " + property);
        }
    }

    private boolean ordered(Object actual) {
        return value != null && (actual != null || !(value instanceof java.util.Date));
    }

    private boolean in(Object actual) {
        for (Object item : items(value)) {
            if (Values.same(orBlank(actual, item), item)) {
                return true;
            }
        }
        return false;
    }

    private boolean ftlike(Object actual) {
        String text = actual == null ? "" : Values.toStr(actual);
        for (Object item : items(value)) {
            if (item != null && text.contains(Values.toStr(item))) {
                return true;
            }
        }
        return false;
    }

    /** The values of an "in" list: an array, a collection, a comma separated text, or one value. */
    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof String && ((String) value).indexOf(',') >= 0) {
            for (String item : ((String) value).split(",")) {
                list.add(item.trim());
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object orBlank(Object actual, Object given) {
        if (actual != null) {
            return actual;
        }
        given = Values.plain(given);
        if (given instanceof Number) {
            return 0L;
        }
        if (given instanceof String) {
            return "";
        }
        if (given instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean like(Object actual, Object pattern) {
        if (pattern == null) {
            return false;
        }
        String text = actual == null ? "" : Values.toStr(actual);
        StringBuilder regex = new StringBuilder();
        for (char ch : Values.toStr(pattern).toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A condition joined to a filter with AND or OR. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
