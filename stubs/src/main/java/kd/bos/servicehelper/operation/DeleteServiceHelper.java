/*
 * Stand-in for the host platform: deletes entity rows (with their entries) from the in-memory
 * store. Gives the number of rows deleted.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.get().delete(entityName, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.get().delete(type.getName(), pks);
    }
}
