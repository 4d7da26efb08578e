/*
 * Stand-in for the host platform: queries on the in-memory store of entity rows. A query gives
 * flat rows of the selected values (see DataStore.query): a reference field gives its id, a path
 * through an entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.get().query(entityName, selectFields, filters, orderBy, 0, top);
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return DataStore.get().queryPrimaryKeys(entityName, filters, orderBy, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.get().exists(entityName, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORMUtil.toDataSet(DataStore.get().query(entityName, selectFields, filters, orderBy, 0, 0));
    }
}
