/*
 * Stand-in for the host platform: raw SQL. Every route goes to one embedded H2 database in memory
 * (MSSQLServer compatibility mode, so that the project's SQL runs as written); its tables come from
 * the schema file rim-schema.sql on the classpath, loaded on first use. Inside a transaction (TX)
 * statements use the transaction's connection; outside they commit at once. Ids come from the
 * host's id generator (ID). The tables of entities hold the rows of the ORM store (EntityTables).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowsDataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

public final class DB {

    private static final String URL = "jdbc:h2:mem:rim;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "rim-schema.sql";
    private static volatile boolean schemaLoaded;

    private DB() {
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    private static Connection open() {
        try {
            Connection conn = DriverManager.getConnection(URL, "sa", "");
            loadSchema(conn);
            return conn;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static void loadSchema(Connection conn) throws SQLException {
        if (schemaLoaded) {
            return;
        }
        synchronized (DB.class) {
            if (!schemaLoaded) {
                try (Statement st = conn.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/" + SCHEMA + "'");
                }
                schemaLoaded = true;
            }
        }
    }

    private static <T> T run(Work<T> work) {
        Connection txConn = TX.currentConnection(DB::open);
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = open()) {
                return work.run(conn);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw error(e);
        }
    }

    private static <T> T run(String sql, boolean writes, Work<T> work) {
        return run(conn -> EntityTables.around(conn, sql, writes, () -> work.run(conn)));
    }

    private static KDException error(Exception e) {
        return new KDException(e, new ErrorCode("###", e.getMessage()));
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof Timestamp) && !(value instanceof java.sql.Time)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /** Runs a statement; true when it changed at least one row or gave a result. */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, true, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                if (ps.execute()) {
                    return true;
                }
                return ps.getUpdateCount() > 0;
            }
        });
    }

    /** Runs the statement once per parameter row; gives the changed row count of each run. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, true, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sqlBuilder, ResultSetHandler<T> handler) {
        return query(route, sqlBuilder.getSQL(), sqlBuilder.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, false, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** Runs a query and gives its rows as a DataSet; the field names are the lower-cased labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT),
                        DataType.of(Class.forName(md.getColumnClassName(i + 1))));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new RowsDataSet(new RowMeta(fields), rows);
        });
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(ID.genLongId());
        }
        return ids;
    }
}
