/*
 * Processes downloaded input invoices in rounds. Each round takes a lock, selects rim_down_input
 * records with sync_status "2" and inout 1, 7 or 9, and submits one InputInvoiceDealService per
 * record to a fixed pool. execute repeats up to ten rounds and stops at the first round that
 * returns zero, which also happens when the lock is not obtained or the round throws.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 处理下载进项发票
 */
public class InputInvoiceDownDealTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDownDealTask.class);

    private static final String CONFIG_KEY = "deal_input_invoice_size";

    /**
     * Read once at class load; it sizes the pool and is the throttle count in every futureWait
     * call.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(5, "rim_sch", "inputdeal_pool_size");

    private static ThreadPool inputThreadPool  = ThreadPools.newFixedThreadPool("InputInvoiceDownDealTask_input", THREADPOOL_SIZE);

    static {
        LOGGER.info("处理进项发票初始化线程池:{}", THREADPOOL_SIZE);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("InputInvoiceDownDealTask开始... ");
        int  pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(1500, CONFIG_KEY);
        // The cap of ten bounds the rounds of one run even if records stay at sync_status "2"
        // after processing.
        for(int i = 0; i < 10; i++) {
            int count = this.inputDeal(requestContext, pageSize);
            if(count < 1) {
                break;
            }
        }
        LOGGER.info("InputInvoiceDownDealTask结束... ");
    }


    public int inputDeal(RequestContext requestContext, int pageSize) {
        // The lock is taken per round, not per run, so another holder can end a run at any round;
        // a false tryLock falls through to return 0.
        try (DLock lock = DLock.create("rim.inputDeal", "InputInvoiceDownDealTask.lock" )){
            if(lock.tryLock()) {
                long start = System.currentTimeMillis();
                QFilter filter = new QFilter("sync_status", "=", "2");
                QFilter infilter = new QFilter("inout", "in", new String[]{"1", "7", "9"});
                List<Object> inputList = QueryServiceHelper.queryPrimaryKeys(
                        "rim_down_input",
                        new QFilter[]{filter, infilter }, null, pageSize);
                List<Future<Boolean>> futureList = new ArrayList<>(8);
                int index  = 0;
                for (Object obj : inputList) {
                    // Each task gets the context from RequestContext.get() on the calling thread,
                    // not the requestContext parameter.
                    InputInvoiceDealService task = new InputInvoiceDealService(RequestContext.get(), obj);
                    futureList.add(inputThreadPool.submit(task));
                    index++;
                    CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                }
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
                LOGGER.info("处理{}张进项发票,耗时:{}",(CollectionUtils.isEmpty(inputList)? 0 : inputList.size()),
                        System.currentTimeMillis() - start);
                return inputList.size();
            }
        }catch (Exception e) {
            LOGGER.error("处理进项发票错误", e);
        }
        return 0;
    }

}
