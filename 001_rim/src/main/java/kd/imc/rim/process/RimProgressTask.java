/*
 * Polls the processing progress of the batches listed in a page's cache until a deadline, a stop
 * signal, completion or an error. Each pass reads the batch numbers and query settings from the
 * PageCache keys written for the page, queries the matching records and picks those whose status
 * is still in the handling list. When none remain, it writes totals and finishFlag "1" back to the
 * cache. Otherwise it sleeps for the configured interval and then processes the still-handling
 * rim_select_log entries before polling again.
 */
package kd.imc.rim.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * @description: RIM 处理进度查询任务
 */
public class RimProgressTask implements Runnable {
    private static Log LOGGER = LogFactory.getLog(RimProgressTask.class);

    private RequestContext requestContext;

    private PageCache pageCache;

    /**
     * Default run time of 10 minutes (600000 ms), which is also the upper bound the constructor
     * allows.
     */
    private long runningTimeMillis = 10 * 60 * 1000;

    public RimProgressTask(RequestContext requestContext, String pageId, long runningTimeMillis) {
        this.requestContext = requestContext;
        this.pageCache = new PageCache(pageId);
        // Only shorter values replace the default: 300000 is kept, while 900000 falls back to
        // 600000. Zero or a negative value makes run end before its first pass.
        if (runningTimeMillis < 10 * 60 * 1000) {
            this.runningTimeMillis = runningTimeMillis;
        }
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + runningTimeMillis;
        // The deadline is checked only at the start of a pass, so the last pass can overrun by one
        // sleep interval plus query time.
        while (System.currentTimeMillis() < endTime) {
            try {
                if (pageCache == null) {
                    break;
                }
                String batchNoListStr = pageCache.get("batchNolist");
                if (StringUtils.isBlank(batchNoListStr)) {
                    break;
                }
                JSONArray jsonArray = JSON.parseArray(batchNoListStr);
                boolean stopTaskFlag = false;
                for (int i = 0; i < jsonArray.size(); i++) {
                    String batchNo = jsonArray.getString(i);
                    // Each batch has its own stop flag in CacheHelper. The first flag found set to
                    // "1" is removed and ends the task; flags of later batches are left in place.
                    String stopFlag = CacheHelper.get("progressStopFlag" + batchNo);
                    if (StringUtils.equals("1", stopFlag)) {
                        if (!stopTaskFlag) {
                            stopTaskFlag = true;
                        }
                        CacheHelper.remove("progressStopFlag" + batchNo);
                        break;
                    }
                }
                if (stopTaskFlag) {
                    break;
                }
                String entityName = pageCache.get("entityName");
                String statusFieldName = pageCache.get("statusFieldName");
                String queryFields = pageCache.get("queryFields");
                String handlingStatusListStr = pageCache.get("handlingStatusList");
                String filterFieldName = pageCache.get("filterFieldName");
                // The id field is appended so the still-handling records can be collected by id
                // below.
                if (StringUtils.isNotEmpty(queryFields) && !queryFields.contains("id")) {
                    queryFields = queryFields + ",id";
                }
                // filterFieldName names the record field holding the batch number, so the query
                // returns every record of the listed batches.
                QFilter filter = new QFilter(filterFieldName, "in", jsonArray);
                DynamicObjectCollection list = QueryServiceHelper.query(entityName, queryFields, new QFilter[]{filter});
                if (CollectionUtils.isEmpty(list)) {
                    break;
                }
                JSONArray handlingStatusArr = JSON.parseArray(handlingStatusListStr);

                // A record counts as still handling when its status string appears in
                // handlingStatusList.
                Object[] handlingIds = list.stream().filter(log -> handlingStatusArr.contains(log.getString(statusFieldName))).map(log -> log.get("id")).toArray();
                if (ObjectUtils.isEmpty(handlingIds)) {
                    // Totals are written before finishFlag, so a reader that sees the flag also
                    // finds the counts.
                    getTotalData(entityName, filter);
                    pageCache.put("finishFlag", "1");
                    break;
                }

                // The interval comes from the rim_deduction configuration, with a default of 20000
                // ms.
                String progressSleep = ImcConfigUtil.getValue("rim_deduction", "select_progress_sleep", "20000");
                Thread.sleep(BigDecimalUtil.transDecimal(progressSleep).longValue());
                // 处理仍在处理中的任务结果
                queryHandlingTaskResult(handlingIds, entityName);
            } catch (InterruptedException e) {
                // Both an interruption and any other exception are logged and end the task without
                // setting finishFlag.
                LOGGER.info("线程休眠报错， 线程id: {}", Thread.currentThread().getId(), e);
                break;
            } catch (Exception e) {
                LOGGER.info("线程id: {}", Thread.currentThread().getId(), e);
                break;
            }
        }
    }

    /**
     * Loads the records by id. Only rim_select_log entries with handle_status "3" are handed to
     * AsyncDeductHelper.handleAsyncLog.
     */
    private void queryHandlingTaskResult(Object[] ids, String entityName) {
        if (ObjectUtils.isEmpty(ids) || StringUtils.isEmpty(entityName)) {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
        if (ObjectUtils.isEmpty(logs)) {
            return;
        }
        if ("rim_select_log".equals(entityName)) {
            for (DynamicObject log : logs) {
                if ("3".equals(log.getString("handle_status"))) {
                    AsyncDeductHelper.handleAsyncLog(log);
                }
            }
        }
    }

    /**
     * Sums total_num and success_num over all records of the batches and stores the failure count
     * as their difference; for example, 10 and 7 give failNum 3.
     */
    private void getTotalData(String entityName, QFilter filter) {
        DynamicObjectCollection countReuslt = QueryServiceHelper.query(entityName, "total_num, success_num", new QFilter[]{filter});

        int totalNum = 0;
        int successNum = 0;
        for (DynamicObject dynamicObject : countReuslt) {
            totalNum += dynamicObject.getInt("total_num");
            successNum += dynamicObject.getInt("success_num");
        }
        pageCache.put("totalNum", String.valueOf(totalNum));
        pageCache.put("successNum", String.valueOf(successNum));
        pageCache.put("failNum", String.valueOf(totalNum - successNum));
    }
}
