/*
 * Drives a WeChat invoice sync through the task service end to end: create a task, start the
 * runner, then poll the stored task until it leaves the pending status. No invoice cloud server is
 * configured, so the runner is expected to record the cloud call's failure on the task.
 */
package kd.imc.rim.common.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;

class SyncWxInvoiceTaskServiceTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    /** The syncWechatInvoices message creates the task and starts the runner; with no invoice cloud the task fails with its answer. */
    @Test
    void runnerRecordsTheCloudFailureOnTheTask() throws Exception {
        TaskService service = new TaskService();
        Map<String, Object> content = new HashMap<>();
        content.put("phone", "13900009151");
        content.put("createTimeStart", "2026-11-01");
        content.put("createTimeEnd", "2026-11-30");
        service.createTask("wx9151", "syncWx", content);
        service.start(1);
        DynamicObject task = service.queryTask("wx9151");
        // The runner works asynchronously, so this polls at most 200 times at 50 ms, about 10
        // seconds, while the status stays "0".
        for (int i = 0; i < 200 && "0".equals(task.getString("status")); i++) {
            Thread.sleep(50);
            task = service.queryTask("wx9151");
        }
        // Status "2" with the interface-service error text marks a failed run, not a timeout: a
        // timeout would leave "0".
        assertEquals("2", task.getString("status"));
        assertEquals("调用接口服务错误，请稍后再试", task.getString("errormsg"));
    }
}
