/*
 * Runs raw SQL through the platform DB API, using the taxc route when no route key is given. The
 * query methods turn each result row into a map or JSONObject keyed by upper-cased column names,
 * reading Oracle CLOB values into strings inside the result callback. It also builds comma lists
 * for select fields and quoted IN lists, and batch-deletes main-table rows by primary key.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import oracle.sql.CLOB;

import org.apache.commons.collections.CollectionUtils;

public class DBUtils {

    private static Log logger = LogFactory.getLog(DBUtils.class);
    /**
     * The route key used by every overload that takes no dbKey, including deleteByIds.
     */
    private final static String DBKEY = "taxc";

    public static List<Map<String, Object>> query(String sql) {
        // Passes no parameters, so the SQL must be complete as given.
        return DBUtils.query(DBKEY, sql);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        return DBUtils.query(DBKEY, sql, params);
    }

    public static JSONArray queryJSONArray(String sql, Object[] params) {
        return DBUtils.queryJSONArray(DBKEY, sql, params);
    }

    public static boolean execute(String sql, Object[] params) {
        return DBUtils.execute(DBKEY, sql, params);
    }

    public static boolean execute(String dbKey, String sql, Object[] params) {

        // Only the SQL text is logged, not the parameter values.
        logger.info("执行sql:{}", sql);
        return DB.execute(DBRoute.of(dbKey), sql, params);
    }

    /**
     * 通过sql语句查询返回JSONArray
     * 
     * @param dbKey
     * @param sql
     * @param params
     * @return JSONArray
     */
    @SdkDeprecated
    public static JSONArray queryJSONArray(String dbKey, String sql, Object[] params) {
        // Each row becomes a JSONObject; an empty result gives an empty array, not null.
        return (JSONArray) DB.query(DBRoute.of(dbKey), sql, params, rs -> {
            // 如果返回结果里面为空 创建新对象
            JSONArray list = new JSONArray();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                JSONObject hm = new JSONObject();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = rsmd.getColumnName(i + 1);
                    Object columnValue = rs.getObject(columnName);
                    // CLOB 类型的数据不能直接使用 getString，只能从流里面读取，而且必须在当前
                    // 循环中同步读取完，不能单独存到List中读取，不然会报错
                    if (columnValue instanceof oracle.sql.CLOB) {
                        // Keys are upper-cased, so a column aliased amount is read back as AMOUNT
                        // whatever case the database reports.
                        hm.put(columnName.toUpperCase(), readOracleClob((oracle.sql.CLOB) columnValue));
                    } else {
                        hm.put(columnName.toUpperCase(), columnValue);
                    }
                }
                list.add(hm);
            }
            return list;
        });
    }

    /**
     * 通过sql语句查询返回List
     * 
     * @param dbKey
     * @param sql
     * @param params
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> query(String dbKey, String sql, Object[] params) {
        // Same row mapping as queryJSONArray but into HashMaps, so column order is not kept within
        // a row.
        return (List<Map<String, Object>>) DB.query(DBRoute.of(dbKey), sql, params, rs -> {
            // 如果返回结果里面为空 创建新对象
            List<Map<String, Object>> list = new ArrayList<>(8);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                Map<String, Object> hm = new HashMap<>(8);
                for (int i = 0; i < columnCount; i++) {
                    String columnName = rsmd.getColumnName(i + 1);
                    Object columnValue = rs.getObject(columnName);
                    // CLOB 类型的数据不能直接使用 getString，只能从流里面读取，而且必须在当前
                    // 循环中同步读取完，不能单独存到List中读取，不然会报错
                    if (columnValue instanceof oracle.sql.CLOB) {
                        hm.put(columnName.toUpperCase(), readOracleClob((CLOB) columnValue));
                    } else {
                        hm.put(columnName.toUpperCase(), columnValue);
                    }
                }
                list.add(hm);
            }
            return list;
        });
    }

    /**
     * 通过sql语句查询返回List
     * 
     * @param dbKey
     * @param sql
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> query(String dbKey, String sql) {
        return DBUtils.query(dbKey, sql, null);
    }

    /**
     * oracle charClob 通过流读取数据到string字符串
     * 
     * @param clob
     * @return
     * @throws SQLException
     */
    private static String readOracleClob(oracle.sql.CLOB clob) throws SQLException {
        // Reads the CLOB in 1024-character blocks until read returns -1; a 2500-character value,
        // for example, takes blocks of 1024, 1024 and 452.
        Reader reader = clob.getCharacterStream();
        // 默认创建字符长度为16的char容器
        StringBuilder buff = new StringBuilder();
        // 设置读取缓存大小为 1024
        int blockSize = 1024;
        char[] block = new char[blockSize];
        int len;
        do {
            // 从Reader读取最多 block.length 个字符。将它们存入 block 中。
            // 返回值为真实读取的字符数，读到末尾时为-1
            try {
                len = reader.read(block);
                if (len > 0) {
                    buff.append(block, 0, len);
                }
            } catch (IOException e) {
                // IOException is wrapped so the method only has to declare SQLException, which the
                // result callback can pass on.
                throw new SQLException(e);
            }
        } while (len != -1);


        return buff.toString();
    }

    /**
     * 执行sql，根据影响行数判断是否成功
     *
     * @param sql
     * @return boolean:是否成功
     */
    public static boolean execute(String sql) {
        return DB.execute(DBRoute.of(DBKEY), sql);
    }

    /**
     * 通过可变参数字段返回用，号分割的string
     * 
     * @param args
     * @return String
     */
    public static String getQueryFields(String... args) {
        StringBuilder queryFields = new StringBuilder();
        for (String arg : args) {
            queryFields.append(arg);
            queryFields.append(',');
        }
        // Drops the trailing comma, e.g. id and name give id,name.
        return queryFields.subSequence(0, queryFields.length() - 1).toString();
    }

    /**
     * 通过list集合得到sql语句的条件
     * 
     * @param list
     * @return String
     */
    public static String getSqlCondition(List<String> list) {
        // A null or empty list yields two single quotes, so an IN clause built from it stays
        // syntactically valid.
        if (list == null || list.isEmpty()) {
            return "''";
        }
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            // After the first quoted item the builder holds at least two characters, so commas go
            // only between items; ["a", "O'K"] gives 'a','O''K', and a null item becomes 'null'.
            if (sb.length() > 1) {
                sb.append(',');
            }
            // 转义单引号，避免拼接出错误的SQL
            sb.append('\'').append(String.valueOf(str).replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    /**
     * 按主键批量删除实体主表数据，慎用
     * 
     * @param entityName
     * @param primaryKeys
     */
    @SuppressWarnings("unchecked")
    public static void deleteByIds(String entityName, List<Object> primaryKeys) { // NOSONAR
        // Nothing is deleted for an empty entity name, an empty key list or an unknown entity.
        if (StringUtils.isEmpty(entityName) || CollectionUtils.isEmpty(primaryKeys)) {
            return;
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (entityType == null) {
            return;
        }

        // The entity alias serves as the table name and rows are matched on fid, so only that one
        // table is touched.
        String tableName = entityType.getAlias();
        String sql = "delete " + tableName + " where fid =?";
        List<Object[]> params = new ArrayList<>(primaryKeys.size());
        for (Object primaryKey : primaryKeys) {
            params.add(new Object[] {primaryKey});
        }
        // One parameter row per key runs the same statement as a single batch on the taxc route.
        DB.executeBatch(DBRoute.of(DBKEY), sql, params);
    }
}
