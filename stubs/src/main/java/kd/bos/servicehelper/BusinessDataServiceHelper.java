/*
 * Stand-in for the host platform: loads whole entity rows (DynamicObjects with their entries and
 * references) from the in-memory store. The rows come with all their fields, whatever the select
 * list names. The "FromCache" variants read through the store's cache of rows (see
 * DataStore.loadRowCached).
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Overloads here pass through to the shared DataStore: those with filters load matching rows (the
 * single-row variants ask for at most one and give null when none match), those with keys load by
 * primary key. The cache variants first query primary keys, then fetch each through loadRowCached
 * into a LinkedHashMap keyed by the row's own primary key, skipping keys that load no row.
 * loadHead drops the collection-valued (entry) fields from the loaded row, and removeCache drops
 * the store's cache for the type.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.get().load(entityName, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.get().load(entityName, filters, orderBy, 0);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return DataStore.get().load(type.getName(), pkArray);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get().loadRow(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.get().loadRow(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get().loadRow(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = DataStore.get().load(entityName, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get().loadRowCached(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.get().loadRowCached(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<Object> pks = DataStore.get().queryPrimaryKeys(entityName, filters, null, 1);
        return pks.isEmpty() ? null : DataStore.get().loadRowCached(entityName, pks.get(0));
    }

    /** The matching rows by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** The matching rows by primary key, in the given order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return loadFromCache(DataStore.get().queryPrimaryKeys(entityName, filters, orderBy, 0).toArray(), entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pkArray) {
            DynamicObject row = DataStore.get().loadRowCached(entityName, pk);
            if (row != null) {
                map.put(row.getPkValue(), row);
            }
        }
        return map;
    }

    /** The head of a row: its fields without the entries. */
    public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
        DynamicObject row = loadSingle(pk, type);
        if (row != null) {
            row.getValues().values().removeIf(v -> v instanceof kd.bos.dataentity.entity.DynamicObjectCollection);
        }
        return row;
    }

    public static void removeCache(DynamicObjectType type) {
        DataStore.get().dropCache(type.getName());
    }
}
