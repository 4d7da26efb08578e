/*
 * Stand-in for the host platform: turns DynamicObjects into text and back. The text is JSON: one
 * element per object with its type name and its values; each value carries its kind (text, whole
 * number, decimal, flag, date, multi-language text, referenced row, entry rows) so that it reads
 * back as the same Java type.
 */
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {

    private static final String TYPE = "type";
    private static final String VALUES = "values";
    private static final String ROWS = "rows";

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object object : objects) {
            array.add(object == null ? null : encodeObject((DynamicObject) object));
        }
        return array.toJSONString();
    }

    /** The objects of the text, the top ones of the given type. */
    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < objects.length; i++) {
            JSONObject json = array.getJSONObject(i);
            if (json != null) {
                DynamicObject object = new DynamicObject(type);
                fill(object, json);
                objects[i] = object;
            }
        }
        return objects;
    }

    private static JSONObject encodeObject(DynamicObject object) {
        JSONObject values = new JSONObject(true);
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            values.put(entry.getKey(), encode(entry.getValue()));
        }
        JSONObject json = new JSONObject(true);
        json.put(TYPE, object.getDynamicObjectType().getName());
        json.put(VALUES, values);
        return json;
    }

    private static JSONArray tagged(String kind, Object value) {
        JSONArray tagged = new JSONArray(2);
        tagged.add(kind);
        tagged.add(value);
        return tagged;
    }

    private static Object encode(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return tagged("S", value);
        }
        if (value instanceof Long) {
            return tagged("L", value.toString());
        }
        if (value instanceof Integer) {
            return tagged("I", value);
        }
        if (value instanceof BigDecimal) {
            return tagged("N", ((BigDecimal) value).toPlainString());
        }
        if (value instanceof Boolean) {
            return tagged("B", value);
        }
        if (value instanceof Date) {
            return tagged("T", ((Date) value).getTime());
        }
        if (value instanceof OrmLocaleValue) {
            return tagged("OL", new JSONObject((Map<String, Object>) (Map<?, ?>) value));
        }
        if (value instanceof ILocaleString) {
            return tagged("LS", new JSONObject((Map<String, Object>) (Map<?, ?>) value));
        }
        if (value instanceof DynamicObject) {
            return tagged("O", encodeObject((DynamicObject) value));
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(encodeObject(row));
            }
            JSONObject json = new JSONObject(true);
            json.put(ROWS, rows);
            return tagged("C", json);
        }
        JSONArray other = tagged("X", value.getClass().getName());
        other.add(JSON.toJSONString(value));
        return other;
    }

    private static void fill(DynamicObject object, JSONObject json) {
        JSONObject values = json.getJSONObject(VALUES);
        if (values == null) {
            return;
        }
        for (String name : values.keySet()) {
            JSONArray tagged = values.getJSONArray(name);
            if (tagged == null) {
                object.set(name, null);
            } else if ("C".equals(tagged.getString(0))) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Object row : tagged.getJSONObject(1).getJSONArray(ROWS)) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                object.set(name, decode(tagged));
            }
        }
    }

    private static Object decode(JSONArray tagged) {
        switch (tagged.getString(0)) {
            case "S":
                return tagged.getString(1);
            case "L":
                return Long.valueOf(tagged.getString(1));
            case "I":
                return tagged.getInteger(1);
            case "N":
                return new BigDecimal(tagged.getString(1));
            case "B":
                return tagged.getBoolean(1);
            case "T":
                return new Date(tagged.getLongValue(1));
            case "OL":
                return localeString(new OrmLocaleValue(), tagged.getJSONObject(1));
            case "LS":
                return localeString(new LocaleString(), tagged.getJSONObject(1));
            case "O":
                JSONObject json = tagged.getJSONObject(1);
                DynamicObject object = new DynamicObject(new DynamicObjectType(json.getString(TYPE)));
                fill(object, json);
                return object;
            default:
                try {
                    return JSON.parseObject(tagged.getString(2), Class.forName(tagged.getString(1)));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Unknown value class " + tagged.getString(1), e);
                }
        }
    }

    private static LocaleString localeString(LocaleString target, JSONObject values) {
        for (String lang : values.keySet()) {
            target.put(lang, values.getString(lang));
        }
        return target;
    }
}
