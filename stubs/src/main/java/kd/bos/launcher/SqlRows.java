/*
 * Stand-in for the host platform: the launcher's part in raw SQL. It puts a request's rows into
 * the tables of the embedded database (rim-schema.sql) and runs a step's query, values always as
 * parameters.
 */
package kd.bos.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class SqlRows {

    private static final DBRoute ROUTE = DBRoute.of("rim");

    private SqlRows() {
    }

    /** Empties each named table and inserts its rows ({"t_table": [{"fcol": value}]}). */
    static void insert(JSONObject tables) {
        if (tables == null) {
            return;
        }
        for (String table : tables.keySet()) {
            DB.execute(ROUTE, "delete from " + name(table));
            for (Object row : tables.getJSONArray(table)) {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (Map.Entry<String, Object> column : ((JSONObject) row).entrySet()) {
                    columns.add(name(column.getKey()));
                    values.add(column.getValue());
                }
                DB.execute(ROUTE, "insert into " + name(table) + " (" + String.join(", ", columns) + ") values ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
            }
        }
    }

    /** The rows of a query, each as its columns (lower-case labels) and values. */
    static JSONArray query(String sql, JSONArray params) {
        return DB.query(ROUTE, sql, params == null ? new Object[0] : params.toArray(), rs -> {
            JSONArray rows = new JSONArray();
            while (rs.next()) {
                JSONObject row = new JSONObject(true);
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static String name(String identifier) {
        if (!identifier.matches("\\w+")) {
            throw new IllegalArgumentException("not a table or column name: " + identifier);
        }
        return identifier;
    }
}
