/*
 * Runs the scheduled, non-RPA download of input invoices and then processes purpose-decision
 * records from rim_leqi_purpose. execute takes a cluster-wide lock, turns head-table download off
 * in the cache and loads a page of rim_down_log records from the full-download cache IDs. It then
 * runs one InvoiceDownServiceTask per tax number, either inline or on a shared fixed pool.
 * Afterwards batchDownPurpose pages through unhandled purpose records and submits one
 * LeqiPurposeServiceTask per record to the same pool.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.invoice.download.LeqiPurposeServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 *  进项发票下载定时任务
 */

public class InputDownloadTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(InputDownloadTask.class);

    private static final String CONFIG_KEY = "inoutput_down_size";

    /**
     * Read once at class load; the pool below serves both the invoice tasks and the purpose tasks
     * of every run.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(8, "rim_sch", "inoutput_down_pool_size");

    private static ThreadPool threadPool  = ThreadPools.newFixedThreadPool("InputOutputDownloadTask", THREADPOOL_SIZE);

    static {
        LOGGER.info("下载发票初始化线程池:{}", THREADPOOL_SIZE);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载进项发票数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // If tryLock returns false the run only logs; it neither changes the cache flag nor
        // downloads anything.
        try (DLock lock = DLock.create("InputDownloadLockTask" , "InputDownloadLockTask.lock" )){
            if(lock.tryLock()) {
                //不走头表下载
                InvoiceDownTaskHelper.putCacheHeadDownload(false);
                List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_cache");
                int  pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                DynamicObject[] downLogDynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_log", downLogIds, pageSize, "invoice_full_down_cache");
                // pageSize is used twice: to load the log records and as the third argument of
                // each per-tax-number task.
                downInvoice(requestContext, downLogDynamicObjects, pageSize);
                //下载决策用途
                batchDownPurpose(requestContext);
            } else {
               LOGGER.info("InputDownloadLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载进项发票数据定时任务执行结束,耗时：" + (end - start));
    }



    /**
     * 进项获取乐企决策结果数据，放入队列
     * @param requestContext
     */
    private void batchDownPurpose(RequestContext requestContext) {
        LOGGER.info("downPurpose开始... ");
        // Same config key as the log page size, but with 300 as the first argument instead of 900.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(300, CONFIG_KEY);
        for(int i = 0; i < 10; i++) {
           int count = this.downPurpose(requestContext, pageSize);
           // A round that finds no records ends the loop early; if tasks leave records at
           // handle_status "0", later rounds can fetch the same IDs again, and the cap of ten
           // rounds bounds that.
           if(count < 1) {
               break;
           }
        }
        LOGGER.info("downPurpose结束... ");
    }

    private int downPurpose(RequestContext requestContext, int pageSize) {
        // Only purpose records with handle_status "0" are selected in each round.
        QFilter filter = new QFilter("handle_status", "=", "0");
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(
                "rim_leqi_purpose",
                new QFilter[]{filter}, null, pageSize);

        if (CollectionUtils.isEmpty(idList)) {
            return 0;
        }
        int index  = 0;
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        for (Object id : idList) {
            LeqiPurposeServiceTask task = new LeqiPurposeServiceTask(requestContext, id);
            futureList.add(threadPool.submit(task));
            index++;
            // index grows with each submission and goes to futureWait after every submit; the call
            // after the loop passes the pool size for both counts.
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        // This counts the IDs fetched, not the tasks that succeeded; no task result is read.
        return idList.size();
    }

    /**
     * 下载发票方法
     * @param requestContext    上下文
     * @param downLogDynamicObjects 下载日志数组
     */
    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObjects, int pageSize) {
        if (ObjectUtils.isEmpty(downLogDynamicObjects)) {
            return;
        }
        // Inline mode applies only when the rim_deduction config down_singlethread equals "1";
        // otherwise tasks go to the pool.
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "down_singlethread");
        // 下载日志根据税号分组
        // 将DynamicObject数组转换为List
        List<DynamicObject> downLogList = new ArrayList<>(Arrays.asList(downLogDynamicObjects));
        // Logs with an empty tax_no are dropped, and each remaining tax number becomes one task.
        Map<String, List<DynamicObject>> logGroupMap = downLogList.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        if(CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
        List<Future<String>> futureList = new ArrayList<>(8);
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
            InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, entry.getValue(), pageSize);
            if("1".equals(isSinglethread)){
                try {
                    // The returned string is ignored and an exception only moves on to the next
                    // tax number; this task has no retry pass.
                    task.call();
                } catch (Exception e){
                    continue;
                }
            }else{
                futureList.add(threadPool.submit(task));
                index++;
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE,THREADPOOL_SIZE);

    }
}
