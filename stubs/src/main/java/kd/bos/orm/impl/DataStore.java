/*
 * Stand-in for the host platform: the one in-memory store of entity rows behind the ORM helpers
 * (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper, ORM).
 * Rows are kept per entity name as snapshots taken at save time and handed out as copies. A
 * reference field keeps the referenced row (or its id); reads go to the referenced entity's
 * current row when the store has it, else (base data the store does not keep) to a row holding
 * only the id. Queries give one result row per combination of the entry
 * rows their paths go through, like a join (an empty entry gives one row with nulls). Deleting
 * by an entry's name deletes that entry row from the row holding it. While a transaction runs
 * on the thread (TX), each write leaves an undo step that puts the rows back on rollback.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every entity's rows in maps inside this JVM, so nothing outlives the process or is shared
 * with other processes, whereas the host platform's ORM keeps its rows in a relational database.
 * Select lists, filters and order texts are parsed here by splitting and regular expressions
 * instead of being turned into SQL, so only what this parser handles is understood: paths, "as"
 * aliases, sum/count/max/min/avg, and comma separated order items with an optional asc or desc.
 * Every public method is synchronized on the single instance, so calls run one at a time.
 */
public final class DataStore {

    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final List<String> journal = new ArrayList<>();
    private final Map<String, Map<Object, DynamicObject>> cache = new LinkedHashMap<>();
    /** Entry rows deleted on their own (by the entry's type): a later save of an older copy of the
     * row holding them does not bring them back, as an update of a missing row changes nothing. */
    private final Set<Object> deletedEntryRows = new HashSet<>();

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    /** Empties the store. */
    public synchronized void clear() {
        tables.clear();
        journal.clear();
        cache.clear();
        deletedEntryRows.clear();
    }

    /** What was saved and deleted so far, one line per row: "save rim_invoice 123". */
    public synchronized List<String> journal() {
        return new ArrayList<>(journal);
    }

    private Map<Object, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    /** The key a primary key value is stored under: numbers and numeric texts as Long. */
    public static Object key(Object pk) {
        pk = Values.plain(pk);
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            String text = ((String) pk).trim();
            if (text.matches("-?\\d{1,19}")) {
                try {
                    return Long.valueOf(text);
                } catch (NumberFormatException e) {
                    return text;
                }
            }
            return text;
        }
        return pk;
    }

    private static boolean blankPk(Object pk) {
        pk = Values.plain(pk);
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L
                || pk instanceof String && ((String) pk).trim().isEmpty();
    }

    // ---------------------------------------------------------------- save / delete

    /**
     * Saves the rows (of any entity): ids are given to rows and entry rows that have none. The
     * values an object holds are written over the stored row with the same id; the stored values
     * it does not hold stay.
     */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            String entityName = obj.getDynamicObjectType().getName();
            DynamicObject snapshot = copy(obj, EntityMetadataCache.getDataEntityType(entityName), new IdentityHashMap<>());
            dropDeletedEntryRows(snapshot);
            DynamicObject stored = table(entityName).get(key(obj.getPkValue()));
            remember(entityName, key(obj.getPkValue()), stored, "save " + entityName + " " + obj.getPkValue(), null);
            if (stored == null) {
                fillCreateTime(snapshot);
            }
            if (stored != null) {
                for (Map.Entry<String, Object> value : snapshot.getValues().entrySet()) {
                    stored.set(value.getKey(), value.getValue());
                }
                snapshot = stored;
            }
            table(entityName).put(key(obj.getPkValue()), snapshot);
            cache.remove(entityName);
            journal.add("save " + entityName + " " + obj.getPkValue());
        }
        return objects;
    }

    /** The host fills the creation-time fields of a new row that holds no value for them. */
    private static void fillCreateTime(DynamicObject row) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            if (property instanceof CreateDateProp && row.get(property.getName()) == null) {
                row.set(property.getName(), new Date());
            }
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (blankPk(obj.get(DynamicObjectType.PRIMARY_KEY))) {
            obj.set(DynamicObjectType.PRIMARY_KEY, ID.genLongId());
        }
        for (Object value : new ArrayList<>(obj.getValues().values())) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row != null) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    public synchronized int delete(String entityName, Object[] pks) {
        int count = 0;
        Map<Object, DynamicObject> table = table(entityName);
        for (Object pk : pks) {
            String line = "delete " + entityName + " " + pk;
            DynamicObject removed = table.remove(key(pk));
            if (removed != null) {
                remember(entityName, key(pk), removed, line, null);
            }
            if (removed != null || removeEntryRow(entityName, key(pk), line)) {
                cache.remove(entityName);
                journal.add(line);
                count++;
            }
        }
        return count;
    }

    /** Deletes an entry row (entityName names the entry) from the stored row that holds it. */
    private boolean removeEntryRow(String entryName, Object pk, String line) {
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            for (Map.Entry<Object, DynamicObject> row : table.getValue().entrySet()) {
                if (removeEntryRow(row.getValue(), entryName, pk, false)) {
                    remember(table.getKey(), row.getKey(), row.getValue(), line, pk);
                    removeEntryRow(row.getValue(), entryName, pk, true);
                    cache.remove(table.getKey());
                    deletedEntryRows.add(pk);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The undo step of a write in a running transaction: the row as it was before (null: none),
     * the journal line of the write and the entry row the write deleted on its own.
     */
    private void remember(String entityName, Object pk, DynamicObject before, String line, Object deletedEntryRow) {
        DynamicObject old = before == null ? null : copy(before, before.getDynamicObjectType(), new IdentityHashMap<>());
        // Rollback here runs the callbacks registered with TX, one per write, to put the earlier
        // row copies back, whereas the host undoes writes by rolling back the database
        // transaction.
        TX.onRollback(() -> {
            synchronized (this) {
                if (old == null) {
                    table(entityName).remove(pk);
                } else {
                    table(entityName).put(pk, old);
                }
                cache.remove(entityName);
                deletedEntryRows.remove(deletedEntryRow);
                int at = journal.lastIndexOf(line);
                if (at >= 0) {
                    journal.remove(at);
                }
            }
        });
    }

    private static boolean removeEntryRow(DynamicObject row, String entryName, Object pk, boolean remove) {
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (DynamicObject entryRow : new ArrayList<>(rows)) {
                    if (entryRow == null) {
                        continue;
                    }
                    if (entryName.equals(entryRow.getDynamicObjectType().getName()) && pk.equals(key(entryRow.getPkValue()))) {
                        if (remove) {
                            rows.remove(entryRow);
                        }
                        return true;
                    }
                    if (removeEntryRow(entryRow, entryName, pk, remove)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void dropDeletedEntryRows(DynamicObject row) {
        if (deletedEntryRows.isEmpty()) {
            return;
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                rows.removeIf(entryRow -> entryRow != null && deletedEntryRows.contains(key(entryRow.getPkValue())));
                for (DynamicObject entryRow : rows) {
                    if (entryRow != null) {
                        dropDeletedEntryRows(entryRow);
                    }
                }
            }
        }
    }

    public synchronized int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : matchingRows(entityName, filters)) {
            pks.add(row.getPkValue());
        }
        return delete(entityName, pks.toArray());
    }

    // ---------------------------------------------------------------- load

    /** A copy of the row with this primary key, or null. */
    public synchronized DynamicObject loadRow(String entityName, Object pk) {
        DynamicObject row = table(entityName).get(key(pk));
        return row == null ? null : loadCopy(row);
    }

    /**
     * A copy of the row as the cache holds it: the row with its references as they were when it
     * was first read through the cache. Saving or deleting rows of the entity, or dropCache, empties
     * the entity's cache.
     */
    public synchronized DynamicObject loadRowCached(String entityName, Object pk) {
        Map<Object, DynamicObject> cached = cache.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
        DynamicObject row = cached.get(key(pk));
        if (row == null) {
            row = loadRow(entityName, pk);
            if (row == null) {
                return null;
            }
            cached.put(key(pk), row);
        }
        return copy(row, row.getDynamicObjectType(), new IdentityHashMap<>());
    }

    public synchronized void dropCache(String entityName) {
        cache.remove(entityName);
    }

    /** Copies of the rows with these primary keys, in the order of the keys; missing ones left out. */
    public synchronized DynamicObject[] load(String entityName, Object[] pks) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadRow(entityName, pk);
            if (row != null) {
                list.add(row);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Copies of the rows that match every filter, sorted by orderBy; at most top rows (top <= 0: all). */
    public synchronized DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = matchingRows(entityName, filters);
        sortRows(rows, orderBy);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (top > 0 && list.size() >= top) {
                break;
            }
            list.add(loadCopy(row));
        }
        return list.toArray(new DynamicObject[0]);
    }

    public synchronized boolean exists(String entityName, QFilter[] filters) {
        return !matchingRows(entityName, filters).isEmpty();
    }

    public synchronized List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = matchingRows(entityName, filters);
        sortRows(rows, orderBy);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (top > 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return pks;
    }

    private List<DynamicObject> matchingRows(String entityName, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : nonNull(filters)) {
            filter.collectProperties(paths);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject head : table(entityName).values()) {
            for (Context ctx : expand(head, paths)) {
                if (matches(ctx, filters)) {
                    rows.add(head);
                    break;
                }
            }
        }
        return rows;
    }

    private void sortRows(List<DynamicObject> rows, String orderBy) {
        List<String[]> order = parseOrder(orderBy);
        if (order.isEmpty()) {
            return;
        }
        rows.sort((a, b) -> compareBy(order, new Context(a), new Context(b)));
    }

    private int compareBy(List<String[]> order, Context a, Context b) {
        for (String[] item : order) {
            int c = Values.compare(value(a, item[0]), value(b, item[0]));
            if (c != 0) {
                return "desc".equals(item[1]) ? -c : c;
            }
        }
        return 0;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            order.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
        }
        return order;
    }

    // ---------------------------------------------------------------- query

    /**
     * Rows of selected values: select is a comma separated list of paths, each optionally
     * "as alias", or aggregates sum/count/max/min/avg (the other items then group the rows); blank
     * or "*" selects every field of the head. Reference values come out as their ids.
     */
    public synchronized DynamicObjectCollection query(String entityName, String select, QFilter[] filters, String orderBy, int from, int top) {
        List<SelectItem> items = SelectItem.parse(select);
        if (items.isEmpty()) {
            items = allFields(entityName);
        }
        List<String> paths = new ArrayList<>();
        for (SelectItem item : items) {
            if (item.path != null) {
                paths.add(item.path);
            }
        }
        for (QFilter filter : nonNull(filters)) {
            filter.collectProperties(paths);
        }
        List<String[]> order = parseOrder(orderBy);
        for (String[] o : order) {
            paths.add(o[0]);
        }
        List<Context> rows = new ArrayList<>();
        for (DynamicObject head : table(entityName).values()) {
            for (Context ctx : expand(head, paths)) {
                if (matches(ctx, filters)) {
                    rows.add(ctx);
                }
            }
        }
        DynamicObjectType resultType = new DynamicObjectType(entityName);
        for (SelectItem item : items) {
            resultType.addProperty(new DynamicProperty(item.alias, Object.class));
        }
        List<DynamicObject> result = new ArrayList<>();
        boolean aggregate = items.stream().anyMatch(i -> i.function != null);
        if (aggregate) {
            result.addAll(aggregate(items, rows, resultType));
            List<String[]> aliasOrder = order;
            result.sort((a, b) -> {
                for (String[] o : aliasOrder) {
                    int c = Values.compare(a.get(o[0]), b.get(o[0]));
                    if (c != 0) {
                        return "desc".equals(o[1]) ? -c : c;
                    }
                }
                return 0;
            });
        } else {
            rows.sort((a, b) -> compareBy(order, a, b));
            for (Context ctx : rows) {
                DynamicObject out = new DynamicObject(resultType);
                for (SelectItem item : items) {
                    out.set(item.alias, output(value(ctx, item.path)));
                }
                result.add(out);
            }
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(resultType, null);
        for (int i = Math.max(from, 0); i < result.size(); i++) {
            if (top > 0 && collection.size() >= top) {
                break;
            }
            collection.add(result.get(i));
        }
        return collection;
    }

    private List<SelectItem> allFields(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        names.add(DynamicObjectType.PRIMARY_KEY);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!(property instanceof EntryProp)) {
                names.add(property.getName());
            }
        }
        List<SelectItem> items = new ArrayList<>();
        for (String name : names) {
            items.add(new SelectItem(name, name, null));
        }
        return items;
    }

    private List<DynamicObject> aggregate(List<SelectItem> items, List<Context> rows, DynamicObjectType resultType) {
        Map<List<Object>, List<Context>> groups = new LinkedHashMap<>();
        for (Context ctx : rows) {
            List<Object> groupKey = new ArrayList<>();
            for (SelectItem item : items) {
                if (item.function == null) {
                    groupKey.add(Values.plain(value(ctx, item.path)));
                }
            }
            groups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(ctx);
        }
        boolean grouped = items.stream().anyMatch(i -> i.function == null);
        if (groups.isEmpty() && !grouped) {
            groups.put(Collections.emptyList(), new ArrayList<>());
        }
        List<DynamicObject> result = new ArrayList<>();
        for (List<Context> group : groups.values()) {
            DynamicObject out = new DynamicObject(resultType);
            for (SelectItem item : items) {
                if (item.function == null) {
                    out.set(item.alias, output(value(group.get(0), item.path)));
                } else {
                    out.set(item.alias, item.apply(group, this));
                }
            }
            result.add(out);
        }
        return result;
    }

    private static Object output(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    list.add(filter);
                }
            }
        }
        return list;
    }

    private boolean matches(Context ctx, QFilter[] filters) {
        for (QFilter filter : nonNull(filters)) {
            if (!filter.test(path -> value(ctx, path))) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- paths

    /** A head row with the entry rows that the paths of a query are bound to. */
    static final class Context {
        final DynamicObject head;
        final Map<String, DynamicObject> entries;

        Context(DynamicObject head) {
            this(head, new LinkedHashMap<>());
        }

        Context(DynamicObject head, Map<String, DynamicObject> entries) {
            this.head = head;
            this.entries = entries;
        }

        Context with(String entryKey, DynamicObject row) {
            Map<String, DynamicObject> map = new LinkedHashMap<>(entries);
            map.put(entryKey, row);
            return new Context(head, map);
        }
    }

    /** One context per combination of the rows of the entries that the paths go through. */
    private List<Context> expand(DynamicObject head, Collection<String> paths) {
        List<Context> contexts = new ArrayList<>();
        contexts.add(new Context(head));
        for (String path : paths) {
            if (path == null || path.indexOf('.') < 0) {
                continue;
            }
            String[] segments = path.split("\\.");
            List<Context> next = new ArrayList<>();
            for (Context ctx : contexts) {
                next.addAll(expand(ctx, segments));
            }
            contexts = next;
        }
        return contexts;
    }

    private List<Context> expand(Context ctx, String[] segments) {
        DynamicObject obj = ctx.head;
        String prefix = "";
        for (int i = 0; i < segments.length - 1; i++) {
            String key = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            if (ctx.entries.containsKey(key)) {
                obj = ctx.entries.get(key);
                prefix = key;
                if (obj == null) {
                    return Collections.singletonList(ctx);
                }
                continue;
            }
            Object value = obj.get(segments[i]);
            if (value instanceof DynamicObjectCollection
                    || value == null && obj.getDynamicObjectType().getProperties().get(segments[i]) instanceof EntryProp) {
                List<Context> list = new ArrayList<>();
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (rows == null || rows.isEmpty()) {
                    list.add(ctx.with(key, null));
                } else {
                    for (DynamicObject row : rows) {
                        list.add(ctx.with(key, row));
                    }
                }
                List<Context> result = new ArrayList<>();
                for (Context c : list) {
                    result.addAll(expand(c, segments));
                }
                return result;
            }
            Object ref = resolve(obj, segments[i], value);
            if (!(ref instanceof DynamicObject)) {
                return Collections.singletonList(ctx);
            }
            obj = (DynamicObject) ref;
            prefix = key;
        }
        return Collections.singletonList(ctx);
    }

    /** The value of a path in a context: through references, bound entry rows and "_id" fields. */
    Object value(Context ctx, String path) {
        if (path == null) {
            return null;
        }
        String[] segments = path.split("\\.");
        DynamicObject obj = ctx.head;
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            String key = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            if (ctx.entries.containsKey(key)) {
                obj = ctx.entries.get(key);
                prefix = key;
                if (obj == null) {
                    return null;
                }
                if (i == segments.length - 1) {
                    return obj;
                }
                continue;
            }
            Object value = obj.get(segments[i]);
            if (i == segments.length - 1) {
                return value;
            }
            Object ref = resolve(obj, segments[i], value);
            if (ref instanceof DynamicObject) {
                obj = (DynamicObject) ref;
                prefix = key;
                continue;
            }
            if (ref != null && i == segments.length - 2 && DynamicObjectType.PRIMARY_KEY.equals(segments[i + 1])) {
                return ref;
            }
            return null;
        }
        return null;
    }

    /** The referenced row of a reference value: the store's current row if it has one. */
    private Object resolve(DynamicObject owner, String field, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String entityName = ref.getDynamicObjectType().getName();
            Map<Object, DynamicObject> table = entityName == null ? null : tables.get(entityName);
            DynamicObject current = table == null ? null : table.get(key(ref.getPkValue()));
            return current == null ? ref : current;
        }
        if (value != null && !(value instanceof DynamicObjectCollection)) {
            IDataEntityProperty property = owner.getDynamicObjectType().getProperties().get(field);
            if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
                String baseEntity = ((BasedataProp) property).getBaseEntityId();
                Map<Object, DynamicObject> table = tables.get(baseEntity);
                DynamicObject current = table == null ? null : table.get(key(value));
                boolean noId = value instanceof Number ? ((Number) value).longValue() == 0L : value.toString().trim().isEmpty();
                if (current == null && !noId) {
                    current = new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntity));
                    current.set(DynamicObjectType.PRIMARY_KEY, value);
                }
                return current == null ? value : current;
            }
        }
        return value;
    }

    // ---------------------------------------------------------------- copies

    /** A copy of a stored row for a caller: references point at copies of the current rows. */
    private DynamicObject loadCopy(DynamicObject row) {
        DynamicObject copy = copy(row, row.getDynamicObjectType(), new IdentityHashMap<>());
        resolveReferences(copy);
        return copy;
    }

    private void resolveReferences(DynamicObject obj) {
        for (Map.Entry<String, Object> entry : new ArrayList<>(obj.getValues().entrySet())) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row != null) {
                        resolveReferences(row);
                    }
                }
                continue;
            }
            Object ref = resolve(obj, entry.getKey(), value);
            if (ref instanceof DynamicObject && ref != value) {
                DynamicObject current = (DynamicObject) ref;
                obj.getValues().put(entry.getKey(), copy(current, current.getDynamicObjectType(), new IdentityHashMap<>()));
            }
        }
    }

    /** A deep copy of obj as a row of the given type (which learns its fields). */
    private static DynamicObject copy(DynamicObject obj, DynamicObjectType type, Map<DynamicObject, DynamicObject> done) {
        DynamicObject known = done.get(obj);
        if (known != null) {
            return known;
        }
        DynamicObject copy = new DynamicObject(type, obj.getParent());
        done.put(obj, copy);
        for (Map.Entry<String, Object> entry : new ArrayList<>(obj.getValues().entrySet())) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectType rowType = type.getEntryType(entry.getKey());
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : rows) {
                    if (row != null) {
                        DynamicObject rowCopy = copy(row, rowType, done);
                        rowCopy.setParent(copy);
                        rowsCopy.add(rowCopy);
                    }
                }
                copy.set(entry.getKey(), rowsCopy);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                copy.set(entry.getKey(), copy(ref, ref.getDynamicObjectType(), done));
            } else {
                copy.set(entry.getKey(), value);
            }
        }
        return copy;
    }

    // ---------------------------------------------------------------- select items

    /** One item of a select list: a path or an aggregate of a path, with its output name. */
    static final class SelectItem {
        final String path;
        final String alias;
        final String function;

        SelectItem(String path, String alias, String function) {
            this.path = path;
            this.alias = alias;
            this.function = function;
        }

        static List<SelectItem> parse(String select) {
            List<SelectItem> items = new ArrayList<>();
            if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
                return items;
            }
            for (String part : splitTop(select)) {
                String text = part.trim();
                if (text.isEmpty()) {
                    continue;
                }
                String alias = null;
                java.util.regex.Matcher as = java.util.regex.Pattern.compile("(?is)^(.*?)\\s+as\\s+(\\S+)$").matcher(text);
                if (as.matches()) {
                    text = as.group(1).trim();
                    alias = as.group(2);
                }
                java.util.regex.Matcher fn = java.util.regex.Pattern.compile("(?is)^(sum|count|max|min|avg)\\s*\\((.*)\\)$").matcher(text);
                if (fn.matches()) {
                    String arg = fn.group(2).trim();
                    items.add(new SelectItem(arg.matches("\\d+|\\*") ? null : arg, alias == null ? text : alias, fn.group(1).toLowerCase()));
                } else {
                    items.add(new SelectItem(text, alias == null ? text : alias, null));
                }
            }
            return items;
        }

        private static List<String> splitTop(String select) {
            List<String> parts = new ArrayList<>();
            int depth = 0;
            StringBuilder current = new StringBuilder();
            for (char ch : select.toCharArray()) {
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                if (ch == ',' && depth == 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(ch);
                }
            }
            parts.add(current.toString());
            return parts;
        }

        Object apply(List<Context> group, DataStore store) {
            if ("count".equals(function)) {
                if (path == null) {
                    return group.size();
                }
                int count = 0;
                for (Context ctx : group) {
                    if (store.value(ctx, path) != null) {
                        count++;
                    }
                }
                return count;
            }
            List<Object> values = new ArrayList<>();
            for (Context ctx : group) {
                Object value = Values.plain(store.value(ctx, path));
                if (value != null) {
                    values.add(value);
                }
            }
            if (values.isEmpty()) {
                return null;
            }
            switch (function) {
                case "max":
                    return Collections.max(values, Values::compare);
                case "min":
                    return Collections.min(values, Values::compare);
                default:
                    java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
                    for (Object value : values) {
                        sum = sum.add(Values.toBigDecimal(value));
                    }
                    if ("avg".equals(function)) {
                        return sum.divide(java.math.BigDecimal.valueOf(values.size()), 10, java.math.RoundingMode.HALF_UP);
                    }
                    return sum;
            }
        }
    }
}
