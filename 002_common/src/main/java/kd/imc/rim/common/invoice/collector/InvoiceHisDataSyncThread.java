/*
 * Runs a background pass that syncs historical invoice data for each client returned by
 * InvoiceHisDataSyncService.queryClients. For each client it first reruns the sync logs still in
 * waiting status. It then starts an incremental sync from the start time of the latest successful
 * incremental log up to now. The sync switch is checked before each client. A failure for one
 * client is logged and the loop moves on to the next.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 历史发票数据同步：逐个发票云客户端先补跑等待中的同步日志，再从上次成功同步的开始时间增量同步到当前时间
 */
public class InvoiceHisDataSyncThread implements Runnable {

    private static final Log logger = LogFactory.getLog(InvoiceHisDataSyncThread.class);

    /**
     * 增量同步
     */
    private static final String SYNC_TYPE_INCREMENT = "1";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Request context captured on the creating thread and installed at the start of run, because
     * the worker thread has none of its own.
     */
    private final RequestContext ctx;

    public InvoiceHisDataSyncThread(RequestContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {
        // Must come first: the client query, the log queries and every sync call below run under
        // this copied context.
        RequestContext.copyAndSet(ctx);
        List<Map<String, Object>> clients = InvoiceHisDataSyncService.queryClients();
        logger.info("历史发票数据同步客户端数量:{}", clients.size());
        for (Map<String, Object> client : clients) {
            // The switch is read before every client, so turning it off stops the remaining ones.
            if (!InvoiceHisDataSyncService.needSync()) {
                logger.info("历史发票数据同步已关闭");
                return;
            }
            // The org field may hold a reference object or a raw id; the helper reduces it to a
            // Long.
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(client.get("org"));
            String clientId = (String) client.get("clientid");
            try {
                syncWaitingLogs(orgId, clientId);
                // A null result, meaning no earlier successful incremental run, is passed on as a
                // null start time, which stands for a full sync.
                String startTime = getLastSuccessStartTime(orgId, clientId);
                String endTime = DateUtils.format(new Date(), DATE_FORMAT);
                // The first argument is the log id, and null here asks the service to run a new
                // sync rather than redo an existing log.
                InvoiceHisDataSyncService.sync(null, orgId, clientId, startTime, endTime, SYNC_TYPE_INCREMENT);
            } catch (Exception e) {
                logger.error("历史发票数据同步失败:" + clientId, e);
            }
        }
    }

    /**
     * Replays each waiting rim log of the client with its own id and type, starting at its
     * data_date with no end time.
     */
    private void syncWaitingLogs(Long orgId, String clientId) {
        QFilter clientFilter = new QFilter("clientid", "=", clientId);
        QFilter statusFilter = new QFilter("status", "=", InvoiceHisDataSyncService.STATUS_WAITING);
        QFilter appidFilter = new QFilter("appid", "=", "rim");
        // These logs are matched on client id and appid only, so waiting logs of the client are
        // picked up whatever org they carry.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_his_sync_log", "id,data_date,sync_type",
                new QFilter[]{clientFilter, statusFilter, appidFilter});
        for (DynamicObject log : logs) {
            // The end time is null here, unlike the incremental run, which always passes the
            // current time.
            InvoiceHisDataSyncService.sync(log.getLong("id"), orgId, clientId, log.getString("data_date"), null,
                    log.getString("sync_type"));
        }
    }

    /**
     * 上次成功增量同步的开始时间，没有时为空（全量同步）
     */
    private String getLastSuccessStartTime(Long orgId, String clientId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter clientFilter = new QFilter("clientid", "=", clientId);
        QFilter statusFilter = new QFilter("status", "=", InvoiceHisDataSyncService.STATUS_SUCCESS);
        QFilter typeFilter = new QFilter("sync_type", "=", SYNC_TYPE_INCREMENT);
        // Sorting by start_time descending with a limit of 1 returns only the newest successful
        // incremental log of this org and client.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_his_sync_log", "start_time",
                new QFilter[]{orgFilter, clientFilter, statusFilter, typeFilter}, "start_time desc", 1);
        // A log row whose start_time is empty counts the same as having no log, so the sync runs
        // in full.
        if (logs == null || logs.isEmpty() || logs.get(0).getDate("start_time") == null) {
            return null;
        }
        return DateUtils.format(logs.get(0).getDate("start_time"), DATE_FORMAT);
    }
}
