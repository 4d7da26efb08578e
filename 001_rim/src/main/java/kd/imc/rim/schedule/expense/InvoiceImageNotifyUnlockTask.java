/*
 * Scheduled job that re-sends image notifications whose detail entries recorded the error
 * "unlock". It takes notify logs created between midnight thirty days ago and now, and loads at
 * most 10000 of them with their detail entries. It keeps each log that has at least one detail
 * with error_info "unlock". The stored json of those logs is then passed to
 * InvoiceImageNotifyService.imageNotify.
 */
package kd.imc.rim.schedule.expense;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;

import org.apache.commons.compress.utils.Lists;

public class InvoiceImageNotifyUnlockTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(InvoiceImageNotifyUnlockTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("调度执行通知影像unlock数据...");
        Calendar calendar = Calendar.getInstance();
        // Window start: for a run at 14:20 on day D, subtracting 30 days and then zeroing the time
        // gives 00:00:00.000 on D-30, so the whole first day is included.
        calendar.add(Calendar.DATE, -30);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);
        Date thirtyDaysAgo = calendar.getTime();
        QFilter filterStart = new QFilter("createdate", ">=", thirtyDaysAgo);
        QFilter filterEnd = new QFilter("createdate", "<=", new Date());
        // At most 10000 primary keys are fetched, so logs beyond that cap are not processed in
        // this run.
        List<Object> keys = QueryServiceHelper.queryPrimaryKeys("rim_image_notify_log", new QFilter[]{filterStart, filterEnd}, "id", 10000);
        // With no keys nothing is loaded or sent, and the end message is not logged.
        if (keys.size() > 0) {
            DynamicObject[] notifyLogs = BusinessDataServiceHelper.load(keys.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("rim_image_notify_log").getDynamicObjectType());
            List<DynamicObject> targetList = Lists.newArrayList();
            if (notifyLogs.length > 0) {
                for (DynamicObject notify : notifyLogs) {
                    DynamicObjectCollection detailLogColl = notify.getDynamicObjectCollection("rim_notify_log_detail");
                    // Logs without detail entries are skipped. One unlock detail is enough to
                    // select the whole log, and the log is added once however many unlock details
                    // it has.
                    if (!CollectionUtils.isEmpty(detailLogColl)) {
                        // 根据错误信息筛选通知数据
                        List<DynamicObject> unlockDetail = detailLogColl.stream().filter(detail -> {
                            return "unlock".equals(detail.getString("error_info"));
                        }).collect(Collectors.toList());
                        if (unlockDetail.size() > 0) {
                            targetList.add(notify);
                        }
                    }
                }
                // 获取通知内容
                List<String> jsonList = targetList.stream().map(item -> {
                    return item.getString("json");
                }).collect(Collectors.toList());
                // Called whenever at least one log was loaded, even if no log matched, in which
                // case the list is empty.
                InvoiceImageNotifyService.imageNotify(jsonList);
            }
            LOGGER.info("调度执行通知影像unlock数据...end");
        }
    }

}
