/*
 * Scheduled job that processes downloaded output invoice rows in rim_down_input with sync_status
 * 2. Each batch runs under a cluster lock and submits one OutputInvoiceDealService per primary key
 * to a shared pool. execute runs outputDeal once, then up to ten more times, and stops early when
 * a batch returns zero, so at most eleven batches run per execution. It then loads output-type
 * rim_down_log batches with gov_status 8 and passes them to InvoiceDownHelper.updateSuccessStatus.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

@SuppressWarnings("unchecked")
public class OutputInvoiceDownDealTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(OutputInvoiceDownDealTask.class);

    private static final String CONFIG_KEY = "deal_output_invoice_size";

    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(5, "rim_sch", "outputdeal_pool_size");

    private static ThreadPool outputThreadPool = ThreadPools.newFixedThreadPool("OutputInvoiceDownDealTask_output", THREADPOOL_SIZE);

    static {
        LOGGER.info("处理销项发票初始化线程池:{}", THREADPOOL_SIZE);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("OutputInvoiceDownDealTask开始... ");
        // With the default of 1500, one execution queries at most 11 × 1500 = 16500 rows.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(1500, CONFIG_KEY);
        outputDeal(requestContext, size);
        for (int i = 0; i < 10; i++) {
            //循环取处理任务
            int count = outputDeal(requestContext, size);
            // Zero also comes back when the lock is held elsewhere or an exception was caught, so
            // either case ends the loop.
            if (count < 1) {
                break;
            }
        }
        // 已下载待处理的销项批次：明细都处理完时批次改为完成
        QFilter downedFilter = new QFilter("gov_status", "=", "8").and("inout", "in", InvoiceDownloadConstant.OUTPUT_TYPE_LIST);
        InvoiceDownHelper.updateSuccessStatus(BusinessDataServiceHelper.load("rim_down_log",
                "id,batch_no,taskno,inout,gov_status,total_num,success_num,description,modifytime", downedFilter.toArray()));
        LOGGER.info("OutputInvoiceDownDealTask结束... ");
    }

    private int outputDeal(RequestContext requestContext, int size) {
        // The lock is taken and released per batch, so another node may run a batch between two of
        // these calls.
        try(DLock dLock = DLock.create("rim.outputDeal", "OutputInvoiceDownDealTask.lock")) {
            if (!dLock.tryLock()) {
                return 0;
            }
            long startTime = System.currentTimeMillis();
            // Each service created below gets RequestContext.get(), which reads the context made
            // current by this call.
            RequestContext.copyAndSet(requestContext);
            QFilter syncStatusFilter = new QFilter("sync_status", "=", "2");
            QFilter inOutFilter = new QFilter("inout", "in", InvoiceDownloadConstant.OUTPUT_TYPE_LIST);
            List<Object> outputIds = QueryServiceHelper.queryPrimaryKeys("rim_down_input", new QFilter[]{syncStatusFilter, inOutFilter}, null, size);
            int total = CollectionUtils.isEmpty(outputIds) ? 0 : outputIds.size();

            List<Future<Boolean>> futureList = new ArrayList(8);
            int count = 0;
            for(Object id : outputIds){
                OutputInvoiceDealService task = new OutputInvoiceDealService(RequestContext.get(),id);
                futureList.add(outputThreadPool.submit(task));
                count ++;
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, count);
            }
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
            LOGGER.info("处理{}张销项发票,耗时:{}", total, System.currentTimeMillis() - startTime);
            // Returns how many keys were queried, not how many were processed successfully.
            return total;
        } catch (Exception e){
            // Any failure in the batch is logged and reported as zero, which stops further batches
            // in execute.
            LOGGER.error("处理销项发票错误", e);
            return 0;
        }
    }
}
