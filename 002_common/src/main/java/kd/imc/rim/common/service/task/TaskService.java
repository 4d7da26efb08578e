/*
 * Stores background tasks in rim_task, runs the pending ones on worker threads, and deletes old
 * rows. createTask writes a task with status "0" (pending). start launches up to threadNo workers,
 * and each one repeatedly queries pending tasks and passes each id to doTask. doTask locks the
 * single task, runs the matching AbstractTaskService, and records status "1" on success or "2"
 * otherwise. Distributed locks keep one worker per slot on this node and one runner per task.
 * queryTask lets callers poll the outcome by task number.
 */
package kd.imc.rim.common.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 后台任务的创建、执行与清理。
 */
public class TaskService {

    /**
     * Generated once per class loader and shared by every start call, so the worker lock keys stay
     * the same for the life of the process.
     */
    private static String reqId = null;

    /**
     * Any earlier task with the same number and type is deleted first, so calling this again
     * replaces the task instead of adding a duplicate. contentMap is stored as JSON and later
     * parsed by the handler.
     */
    public void createTask(String taskNo, String taskType, Map<String, Object> contentMap) {
        QFilter filter1 = new QFilter("taskno", QCP.equals, taskNo);
        QFilter filter2 = new QFilter("tasktype", QCP.equals, taskType);
        DeleteServiceHelper.delete("rim_task", new QFilter[]{filter1, filter2});

        DynamicObject taskObject = BusinessDataServiceHelper.newDynamicObject("rim_task");
        taskObject.set("taskno", taskNo);
        taskObject.set("tasktype", taskType);
        taskObject.set("status", "0");
        taskObject.set("content_tag", SerializationUtils.toJsonString(contentMap));
        SaveServiceHelper.save(new DynamicObject[]{taskObject});
    }

    public void start(int threadNo) {
        for (int thread = 0; thread < threadNo; thread++) {
            // The key combines this process's id with the slot index. A second start call on the
            // same node therefore cannot launch another worker for a slot that is still running.
            String lockKey = "rimTaskServiceThread" + getReqId() + thread;
            DLock lock = DLock.create(lockKey, "rimTaskServiceThread");
            // If the slot is already held, the lock object is closed at once and no worker starts
            // for that slot.
            if (lock.tryLock()) {
                ThreadPools.executeOnceIncludeRequestContext("rimTaskServiceThread", () -> {
                    // try-with-resources releases the slot lock when the worker finishes, even if
                    // it exits with an exception.
                    try (DLock heldLock = lock) {
                        int PAGE_SIZE = 200;
                        boolean iscotinue = true;

                        // 连续两轮查不满一页时结束
                        int times = 0;
                        // Each pass reads up to 200 pending tasks from the last 12 hours. A
                        // full pass resets the counter and a short pass raises it, so the
                        // loop stops after two short passes in a row, counting the first short
                        // one.
                        while (iscotinue) {
                            QFilter filter1 = new QFilter("status", QCP.equals, "0");
                            QFilter filter2 = new QFilter("createtime", QCP.large_than, DateUtils.addHour(new Date(), -12));
                            // No sort order is given. Tasks that doTask finishes get status "1" or
                            // "2" and drop out of the next query, so later passes reach the
                            // remaining pending rows.
                            DynamicObjectCollection collect = QueryServiceHelper.query("rim_task", "id,taskno,tasktype", new QFilter[]{filter1, filter2}, "", PAGE_SIZE);
                            for (DynamicObject obj : collect) {
                                doTask(obj.getLong("id"));
                            }

                            if (collect.size() >= PAGE_SIZE) {
                                times = 0;
                            }
                            if (collect.size() < PAGE_SIZE) {
                                times++;
                            }

                            if (times > 1) {
                                iscotinue = false;
                            }
                        }
                        // Cleanup runs only while the shared cache flag is absent. clearTask sets
                        // the flag, so later workers skip cleanup until it expires.
                        String clearFlag = CacheHelper.get("rimTaskServiceThread_clear");
                        if (clearFlag == null) {
                            this.clearTask();
                        }
                    }
                });
            } else {
                lock.close();
            }


        }

    }

    /**
     * 查询任务
     */
    public DynamicObject queryTask(String taskNo) {
        // A null or empty task number returns null without querying.
        if (StringUtils.isNotEmpty(taskNo)) {
            QFilter filter = new QFilter("taskno", QCP.equals, taskNo);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_task", "status,errormsg", new QFilter[]{filter});
            return obj;
        }
        return null;
    }

    /**
     * Deletes every task created a day or more ago, whatever its status. It then stores the flag
     * with a timeout of 82800, so workers skip cleanup until it expires.
     */
    public void clearTask() {
        QFilter filter = new QFilter("createtime", QCP.less_equals, DateUtils.addDay(new Date(), -1));
        DeleteServiceHelper.delete("rim_task", new QFilter[]{filter});
        CacheHelper.put("rimTaskServiceThread_clear", "1", 82800);
    }


    /**
     * Lazily creates the id. The synchronized setter checks again, so callers racing on first use
     * still end up with one value.
     */
    private static String getReqId() {
        if (reqId == null) {
            setReqId();
        }
        return reqId;
    }

    private static synchronized void setReqId() {
        if (reqId == null) {
            reqId = UUID.randomUUIDZero();
        }

    }

    private void doTask(Long taskId) {
        String lockKey = "rimTaskService" + taskId;
        // A per-task lock, released automatically, stops two workers from running the same task at
        // once. If the lock is already taken, this call does nothing.
        try (DLock lock = DLock.create(lockKey, "rimTaskService")) {
            if (lock.tryLock()) {
                // The task is reloaded and its status checked again, because the worker's query
                // result may be stale by the time the lock is won.
                DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(taskId, "rim_task");
                if ("0".equals(taskObject.getString("status"))) {
                    try {
                        AbstractTaskService service = AbstractTaskService.newInstance(taskObject.getString("tasktype"));
                        // Status "2" is set before the handler runs, so an unknown type (null
                        // service) or a thrown exception leaves the task marked "2" rather than
                        // pending.
                        taskObject.set("status", "2");
                        if (service != null) {
                            JSONObject result = service.toTask(taskObject);
                            if (ResultContant.isSuccess(result)) {
                                taskObject.set("status", "1");
                            } else {
                                taskObject.set("status", "2");
                            }
                        }
                    } catch (Exception e) {
                        // Only the first 100 characters of the exception message are kept.
                        taskObject.set("errormsg", StringUtils.substring(e.getMessage(), 0, 100));
                    }
                    taskObject.set("traceid", RequestContext.get().getTraceId());
                }
                // The row is saved whenever the lock was won, even when the status was no longer
                // "0".
                SaveServiceHelper.save(new DynamicObject[]{taskObject});
            }
        }
    }


}
