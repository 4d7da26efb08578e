/*
 * Stand-in for the host platform: writes the host's operation log. Each entry is saved as a row of
 * the entity bos_log_operation in the data store.
 */
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", info.getUserID());
        log.set("org", info.getOrgID());
        log.set("optime", info.getOpTime());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("clienttype", info.getClientType());
        log.set("clientip", info.getClientIP());
        SaveServiceHelper.save(log);
    }
}
