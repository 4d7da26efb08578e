/*
 * Scheduled job that, under a cluster lock, loads rim_down_init records and picks out the taxpayer
 * rows whose tax number converts to collection code "5". It then submits one
 * LqIncrementDownResultDealTask per "taxNo-orgId" key to a shared fixed pool. execute first builds
 * two maps. One maps each key to that record's invoice type codes. The other maps each tax number
 * to the output download types, and every submitted task receives that second map whole.
 * Submissions are paced through CommonUtils.futureWait using the pool size, with one more call
 * after the loop.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.LqIncrementDownResultDealTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * <p>
 * Description： 下载乐企增量查询
 * <br><p/>
 */
public class LqIncrementInvoiceDownTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LqIncrementInvoiceDownTask.class);

    private static final String CONFIG_KEY = "lq_increment_down_size";

    /**
     * Read once when the class loads, from rim_sch key lq_increment_pool_size with a default of 3,
     * so a changed setting does not affect the pool already created.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(3, "rim_sch", "lq_increment_pool_size");

    static {
        LOGGER.info("下载乐企增量初始化线程池:{}", THREADPOOL_SIZE);
    }

    /**
     * Static, so every run of this task on the node shares the same pool and its limit.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("LqIncrementInvoiceDownTask", THREADPOOL_SIZE);
    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载乐企增量发票查询定时任务执行开始... ");
        long startTime = System.currentTimeMillis();
        // Configured record limit for one run, defaulting to 100 when lq_increment_down_size is
        // not set.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(100, CONFIG_KEY);
        DLock dLock = DLock.create("LqIncrementInvoiceDownTask", "LqIncrementInvoiceDownTaskLock");
        try(dLock){
            // If another run already holds the lock, this run exits at once; the
            // try-with-resources block still closes the lock.
            if (!dLock.tryLock()) {
                return;
            }
            List<Long> orgIds = InvoiceDownTaskHelper.getDownIds("invoice_increment_down_cache");
            DynamicObject[] dynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_init", orgIds, size, "invoice_increment_down_cache");
            if(ObjectUtils.isEmpty(dynamicObjects)){
                return;
            }
            // Keys combine tax number and org id, so tax number 91110000 under org 7 gives
            // "91110000-7". The same tax number under two orgs makes two tasks but only one taxNos
            // entry, and the record read last wins.
            Map<String, Object> collect = Maps.newHashMap();
            Map<String, List<String>> taxNos = Maps.newHashMap();
            for (DynamicObject dy : dynamicObjects) {
                DynamicObjectCollection userorg = dy.getDynamicObjectCollection("userorg");
                List<String> lxs = CommonUtils.getMultiValues(dy.getString("invoice_type"));
                List<String> outputDownloadLx = CommonUtils.getMultiValues(dy.getString("output_download"));
                for (DynamicObject obj : userorg) {
                    Long orgId = obj.getLong("taxpayer_org.id");
                    String taxpayerTaxNo = obj.getString("taxpayer_tax_no");
                    String lqType = DeductionConstant.getDkType(taxpayerTaxNo);
                    String taxNo = InvoiceDownloadConstant.convertLqCollect(taxpayerTaxNo, lqType);
                    // Rows whose converted value is anything other than "5" are skipped, so a run
                    // can end below with nothing submitted.
                    if("5".equals(taxNo)){
                        collect.put(obj.getString("taxpayer_tax_no") + "-" + orgId, lxs);
                        taxNos.put(obj.getString("taxpayer_tax_no"), outputDownloadLx);
                    }
                }
            }
            if (collect.isEmpty()) {
                return;
            }
            List<Future<JSONObject>> futureList = new ArrayList(8);
            int count = 0;
            for(Map.Entry<String, Object> entry : collect.entrySet()){
                String key = entry.getKey();
                LqIncrementDownResultDealTask downResultDealTask = new LqIncrementDownResultDealTask(requestContext, key, (List<String>)entry.getValue(), taxNos);
                futureList.add(threadPool.submit(downResultDealTask));
                count ++;
                // The running count is passed after each submit; the call after the loop passes
                // the pool size as the count instead.
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, count);
            }
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        }
    }
}
