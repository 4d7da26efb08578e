/*
 * Stand-in for the host platform: queries on the in-memory store of entity rows (see DataStore).
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.get().query(entityName, selectFields, filters, orderBy, 0, 0);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, 0);
    }

    /** Rows from..from+length-1 (zero based) of the ordered result; length <= 0: all rows from "from" on. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int from, int length) {
        return ORMUtil.toDataSet(DataStore.get().query(entityName, selectFields, filters, orderBy, from, length));
    }
}
