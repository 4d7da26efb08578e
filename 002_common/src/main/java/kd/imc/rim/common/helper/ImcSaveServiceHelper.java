package kd.imc.rim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.ListUtils;

/**
 * Saving and deleting for the app: plain saves, updates of the fields set, and saves and deletes
 * of many rows done in batches so that no single call carries more than BATCH_SIZE rows.
 */
public class ImcSaveServiceHelper {

    /** Rows per batch of a mass save or delete. */
    private static final int BATCH_SIZE = 1000;

    private ImcSaveServiceHelper() {
    }

    public static DynamicObject save(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        return SaveServiceHelper.save(dataEntity);
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        // The same array comes back unchanged, even when it is null. The list overload returns an
        // empty array instead.
        if (dataEntities == null || dataEntities.length == 0) {
            return dataEntities;
        }
        return SaveServiceHelper.save(dataEntities);
    }

    public static DynamicObject[] save(List<DynamicObject> dataEntities) {
        if (dataEntities == null || dataEntities.isEmpty()) {
            // The list overload never returns null.
            return new DynamicObject[0];
        }
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    /**
     * Writes the fields set on the object to its stored row.
     */
    public static void update(DynamicObject dataEntity) {
        if (dataEntity != null) {
            SaveServiceHelper.update(dataEntity);
        }
    }

    /**
     * Saves the rows BATCH_SIZE at a time.
     */
    public static void saveMassBatchList(List<DynamicObject> dataEntities) {
        if (dataEntities == null || dataEntities.isEmpty()) {
            return;
        }
        // Each batch is its own save call. An exception stops the loop, so batches after the
        // failing one are not saved.
        for (List<DynamicObject> batch : ListUtils.splitList(dataEntities, BATCH_SIZE)) {
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes the rows of the entity that the filters match, BATCH_SIZE at a time; gives how many
     * were matched.
     */
    public static int deleteMassBatch(String entityName, QFilter[] filters) {
        // All matching keys are read in one query before any delete runs.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, Integer.MAX_VALUE);
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        for (List<Object> batch : ListUtils.splitList(ids, BATCH_SIZE)) {
            DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("id", "in", batch)});
        }
        // This is the number of keys found, not a count reported back by the deletes.
        return ids.size();
    }
}
