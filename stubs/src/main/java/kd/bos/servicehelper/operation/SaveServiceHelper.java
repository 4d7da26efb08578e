/*
 * Stand-in for the host platform: saves entity rows into the in-memory store (see
 * DataStore.save): rows and entry rows without an id get one; the values an object holds are
 * written over the stored row with the same id.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.impl.DataStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return DataStore.get().save(dataEntities);
    }

    public static DynamicObject save(DynamicObject dataEntity) {
        return DataStore.get().save(new DynamicObject[]{dataEntity})[0];
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.get().save(new DynamicObject[]{dataEntity});
    }

    /**
     * The save operation of an entity: saves the rows that belong to it; a row of another entity
     * is not saved and is reported as an error.
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            if (row != null && entityName.equals(row.getDynamicObjectType().getName())) {
                rows.add(row);
            } else {
                result.addErrorInfo(new OperateErrorInfo(ErrorLevel.Error, entityName,
                        "not a row of " + entityName + ": " + (row == null ? null : row.getDynamicObjectType().getName()),
                        row == null ? null : row.getPkValue()));
            }
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : DataStore.get().save(rows.toArray(new DynamicObject[0]))) {
            pks.add(row.getPkValue());
        }
        result.setSuccessPkIds(pks);
        result.setBillCount(dataEntities.length);
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}
