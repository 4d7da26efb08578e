/*
 * Stand-in for the host platform: one database behind the ORM helpers and raw SQL. In the host an
 * entity and its table are one set of rows; here the rows of an entity live in the ORM store
 * (DataStore), so before a statement runs, each entity table it names is filled from the store,
 * and after a writing statement, what it changed in those tables (new, changed and removed rows)
 * goes back to the store. Naming: entity e <-> table t_e, field x <-> column fx, id <-> fid; an
 * entry's table holds the head row's id in fid, its own id in fentryid and its seq in fseq. The
 * exceptions are the maps below; the tables that no entity holds are left as they are.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.Values;

final class EntityTables {

    /** Tables of the schema that no entity holds: the host's own tables and the invoice extension table. */
    private static final Pattern PLAIN = Pattern.compile("t_(bas|meta|perm)_\\w*|t_rim_invoice_a");
    /** Entry tables: table -> {entity, entry}. */
    private static final Map<String, String[]> ENTRIES = Map.of(
            "t_rim_down_init_userorg", new String[] {"rim_down_init", "userorg"},
            "t_rim_fpzs_config_entry", new String[] {"rim_fpzs_config", "rim_fpzs_config_entry"});
    /** Columns whose field is not the column name without its "f". */
    private static final Map<String, String> FIELDS = Map.of("t_rim_invoice.forg_id", "org");
    private static final Pattern NAME = Pattern.compile("(?i)\\bt_\\w+");
    /** The columns (name -> SQL data type) of each table of the schema, read on first use. */
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();

    private EntityTables() {
    }

    /** Runs the statement with the entity tables that the SQL names as one with the store. */
    static <T> T around(Connection conn, String sql, boolean writes, Callable<T> statement) throws Exception {
        List<String> tables = new ArrayList<>();
        for (Matcher m = NAME.matcher(sql); m.find();) {
            String table = m.group().toLowerCase();
            if (!PLAIN.matcher(table).matches() && !tables.contains(table) && !columns(conn, table).isEmpty()) {
                tables.add(table);
            }
        }
        if (tables.isEmpty()) {
            return statement.call();
        }
        synchronized (DataStore.get()) {
            List<Map<Object, Map<String, Object>>> before = new ArrayList<>();
            for (String table : tables) {
                fill(conn, table);
                before.add(writes ? read(conn, table) : null);
            }
            T result = statement.call();
            for (int i = 0; writes && i < tables.size(); i++) {
                handBack(tables.get(i), before.get(i), read(conn, tables.get(i)));
            }
            return result;
        }
    }

    private static Map<String, String> columns(Connection conn, String table) throws Exception {
        Map<String, String> columns = COLUMNS.get(table);
        if (columns == null) {
            columns = new LinkedHashMap<>();
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("select lower(column_name), data_type from information_schema.columns"
                            + " where table_schema = 'PUBLIC' and lower(table_name) = '" + table + "' order by ordinal_position")) {
                while (rs.next()) {
                    columns.put(rs.getString(1), rs.getString(2));
                }
            }
            COLUMNS.put(table, columns);
        }
        return columns;
    }

    /** {entity, entry or null} of a table. */
    private static String[] owner(String table) {
        return ENTRIES.getOrDefault(table, new String[] {table.substring(2), null});
    }

    private static String field(String table, String column) {
        return FIELDS.getOrDefault(table + "." + column, column.substring(1));
    }

    private static String key(String table) {
        return owner(table)[1] == null ? "fid" : "fentryid";
    }

    /** Puts the store's rows of the table's entity into the table, in place of what it held. */
    private static void fill(Connection conn, String table) throws Exception {
        String[] owner = owner(table);
        Map<String, String> columns = columns(conn, table);
        List<Object[]> rows = new ArrayList<>();
        Set<Object> keys = new HashSet<>();
        for (DynamicObject head : DataStore.get().load(owner[0], null, null, 0)) {
            List<DynamicObject> objs = owner[1] == null ? Collections.singletonList(head) : head.getDynamicObjectCollection(owner[1]);
            for (int seq = 1; seq <= objs.size(); seq++) {
                DynamicObject obj = objs.get(seq - 1);
                if (!keys.add(DataStore.key(obj.getPkValue()))) {
                    continue;
                }
                Object[] row = new Object[columns.size()];
                int i = 0;
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    String name = column.getKey();
                    Object value = name.equals(key(table)) ? obj.getPkValue() : "fid".equals(name) ? head.getPkValue()
                            : "fseq".equals(name) && owner[1] != null && obj.get("seq") == null ? seq : obj.get(field(table, name));
                    row[i++] = sqlValue(value, column.getValue());
                }
                rows.add(row);
            }
        }
        try (Statement st = conn.createStatement()) {
            st.execute("delete from " + table);
        }
        try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " (" + String.join(", ", columns.keySet())
                + ") values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * The value as the column takes it; an empty text is kept as one space, which the project's SQL
     * looks for ("finvoice_code = ' '").
     */
    private static Object sqlValue(Object value, String type) {
        value = Values.plain(value);
        boolean text = type.startsWith("CHARACTER");
        if (value == null || !text && value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            if ("BIGINT".equals(type) || "INTEGER".equals(type)) {
                return Values.toLong(value);
            } else if (type.startsWith("NUMERIC") || type.startsWith("DECIMAL")) {
                return Values.toBigDecimal(value);
            } else if (type.startsWith("TIMESTAMP")) {
                return new Timestamp(Values.toDate(value).getTime());
            }
        } catch (RuntimeException e) {
            return null;
        }
        String string = value instanceof Boolean ? (Boolean) value ? "1" : "0" : Values.toStr(value);
        return string.isEmpty() ? " " : string;
    }

    /** The table's rows by key; rows that a statement inserted without a key get one first. */
    private static Map<Object, Map<String, Object>> read(Connection conn, String table) throws Exception {
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("select _rowid_ from " + table + " where " + key(table) + " is null");
                PreparedStatement ps = conn.prepareStatement("update " + table + " set " + key(table) + " = ? where _rowid_ = ?")) {
            while (rs.next()) {
                ps.setLong(1, ID.genLongId());
                ps.setObject(2, rs.getObject(1));
                ps.executeUpdate();
            }
        }
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(), value instanceof Timestamp ? new java.util.Date(((Timestamp) value).getTime()) : value);
                }
                rows.put(DataStore.key(row.get(key(table))), row);
            }
        }
        return rows;
    }

    /** Saves the rows a statement inserted or changed into the store and deletes the rows it removed. */
    private static void handBack(String table, Map<Object, Map<String, Object>> before, Map<Object, Map<String, Object>> after) {
        String[] owner = owner(table);
        List<Object> removed = new ArrayList<>(before.keySet());
        removed.removeAll(after.keySet());
        if (!removed.isEmpty()) {
            DataStore.get().delete(owner[1] == null ? owner[0] : owner[1], removed.toArray());
        }
        for (Map.Entry<Object, Map<String, Object>> row : after.entrySet()) {
            Map<String, Object> old = before.getOrDefault(row.getKey(), Collections.emptyMap());
            Map<String, Object> changed = new LinkedHashMap<>(row.getValue());
            changed.entrySet().removeIf(c -> Objects.equals(c.getValue(), old.get(c.getKey())));
            if (changed.isEmpty()) {
                continue;
            }
            Object headId = row.getValue().get("fid");
            DynamicObject head = owner[1] == null ? null : DataStore.get().loadRow(owner[0], headId);
            if (head == null) {
                head = new DynamicObject(EntityMetadataCache.getDataEntityType(owner[0]));
                head.set("id", headId);
            }
            DynamicObject obj = head;
            if (owner[1] != null) {
                DynamicObjectCollection entries = head.getDynamicObjectCollection(owner[1]);
                obj = entries.stream().filter(e -> row.getKey().equals(DataStore.key(e.getPkValue()))).findFirst().orElseGet(entries::addNew);
                obj.set("id", row.getKey());
            }
            for (Map.Entry<String, Object> column : changed.entrySet()) {
                if (!"fid".equals(column.getKey()) && !column.getKey().equals(key(table))) {
                    obj.set(field(table, column.getKey()), column.getValue());
                }
            }
            DataStore.get().save(new DynamicObject[] {head});
        }
    }
}
