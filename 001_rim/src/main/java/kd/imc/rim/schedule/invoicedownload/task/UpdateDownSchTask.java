/*
 * Scheduled job that, under a cluster lock, rewrites the cron plan of a list of sch_schedule
 * records so that each repeats every N minutes from a random offset. One fixed schedule, plus any
 * ids listed in the sch setting updatedown_task_ids, uses the down_mins interval, and a second
 * fixed schedule uses deduct_mins. Schedules that are missing or not enabled are left unchanged,
 * and each schedule is saved on its own.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 更新下载调度计划的执行频率
 */
public class UpdateDownSchTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(UpdateDownSchTask.class);
    /**
     * The template is filled with the second, the starting minute and the minute interval, and
     * matches every hour, day and month with no weekday. For example, 17, 4 and 10 give "17 4/10 *
     * * * ?", which fires at second 17 of minutes 4, 14, 24 and so on.
     */
    private final static String CRON = "%s %s/%s * * * ?";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("更新下载调度频率定时任务执行开始... ");
        try (DLock lock = DLock.create("UpdateDownSchTask","UpdateDownSchTask")) {
            if (lock.tryLock()) {
                List<Object> schIds = new ArrayList<Object>();
                schIds.add("1S6G0Z10TJOW");
                // 追加配置中的调度计划
                String config = RimConfigUtils.getConfig("sch", "updatedown_task_ids");
                if (StringUtils.isNotEmpty(config)) {
                    // Configured ids are added after the fixed one, so an id listed twice is
                    // simply updated twice.
                    schIds.addAll(CommonUtils.getMultiValues(config));
                }
                // The interval defaults to 10 minutes for download schedules, and to 5 for the
                // deduct schedule below.
                int downMin = RimConfigUtils.getPageSizeFromConfig(10, "rim_sch", "down_mins");
                for (Object schId : schIds) {
                    updateDownSch(schId, downMin);
                }

                // 更新扣减定时任务
                int deductMin = RimConfigUtils.getPageSizeFromConfig(5, "rim_sch", "deduct_mins");
                updateDownSch("22Y3IQ+4Q01D", deductMin);
            } else {
                LOGGER.info("UpdateDownSchTask-Lock");
            }
        }
    }

    /**
     * Errors while loading or saving are caught and logged, so one failing schedule does not stop
     * the rest of the list.
     */
    private void updateDownSch(Object schId, int min) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schId, "sch_schedule");
            if (dynamicObject == null) {
                return;
            }
            String status = dynamicObject.getString("status");
            if ("1".equals(status)) {
                // 调度状态为启用的需进行设置，禁用状态不处理
                dynamicObject.set("repeatmode", "def");
                int r1 = UUID.getOneRandom(60);
                // An interval of 1 or less becomes 10, so a down_mins of 0 or 1 yields a plan
                // stepping by 10 minutes. min is a parameter copy, so the caller's value is not
                // changed.
                if (min <= 1) {
                    min = 10;
                }
                // The starting minute comes from UUID.getOneRandom with the interval as its
                // argument, and the second comes from the same call with 60.
                int r2 = UUID.getOneRandom(min);
                String plan = String.format(CRON, r1, r2, min);
                dynamicObject.set("plan", plan);
                OperationResult schSchedule = SaveServiceHelper.saveOperate("sch_schedule",
                    new DynamicObject[] {dynamicObject}, null);
                // A null result or a failed save is only logged, and nothing is retried or thrown.
                if (schSchedule != null && schSchedule.isSuccess()) {
                    LOGGER.info("更新[{}]下载调度频率定时任务执行成功... ", dynamicObject.getString("name"));
                } else {
                    LOGGER.info("更新[{}]下载调度频率定时任务执行失败... ", dynamicObject.getString("name"));
                }
            }
        } catch (Exception e) {
            LOGGER.info("UpdateDownSchTask-Exception:{}", e);
        }
    }

}
