/*
 * Scheduled job that, under a cluster lock, loads download-configuration records and turns each
 * taxpayer row in their userorg entries into a JSON request. Those requests run as
 * InvoiceApplyServiceTask jobs on a shared fixed-size pool, and
 * InvoiceApplyLogService.executeApply is called afterwards. The pool and its size are static, so
 * every run of the job in this JVM shares them. If another node holds the lock, the run only logs
 * that fact.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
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
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.invoice.download.InvoiceApplyServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 按下载配置中的纳税人提交下载申请，并调用申请日志执行接口
 */
public class SynchPermitTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SynchPermitTask.class);
    private static final String CONFIG_KEY = "inoutput_apply_size";
    /**
     * Pool size comes from the rim_sch setting inoutput_apply_pool_size, with 3 as the default. It
     * is also the batch value passed to CommonUtils.futureWait in dealApply.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(3, "rim_sch", "inoutput_apply_pool_size");
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputOutputApplyTask",
        THREADPOOL_SIZE);

    static {
        LOGGER.info("申请进销项下载任务初始化线程池:{}", THREADPOOL_SIZE);
    }
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载许可任务执行开始... ");
        long start = System.currentTimeMillis();
        List<JSONObject> taxNoList;
        // The lock is closed by try-with-resources on every exit path, including when an exception
        // is thrown inside.
        try (DLock lock = DLock.create("FullInvoiceDownApplyLockTask","InvoiceDownApplyLockTask.lock")) {
            if (lock.tryLock()) {
                List<Long> idList = InvoiceDownTaskHelper.getDownIds("invoice_down_init_cache");
                // Page size defaults to 200 when inoutput_apply_size is not configured. It is
                // handed to getDownDynamicObject together with the ids and the
                // invoice_down_init_cache key.
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(200, CONFIG_KEY);
                DynamicObject[] downloadSetting = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_init", idList,
                        pageSize, "invoice_down_init_cache");
                if(!ObjectUtils.isEmpty(downloadSetting)){
                    taxNoList = Lists.newArrayList();
                    for (DynamicObject dynamicObject : downloadSetting) {
                        DynamicObjectCollection orgList =
                            dynamicObject.getDynamicObjectCollection("userorg");
                        if(!ObjectUtils.isEmpty(orgList)){
                            // begin goes into the request only for open-ended configurations with
                            // no end date. When end is set, begin stays null in the JSON.
                            Date begin = null;
                            if(dynamicObject.getDate("end") == null){
                                begin = dynamicObject.getDate("begin");
                            }
                            Long id = dynamicObject.getLong("id");
                            for (DynamicObject taxpayer: orgList){
                                //获取税号
                                JSONObject taxJson = new JSONObject();
                                taxJson.put("configId", id);
                                taxJson.put("begin", begin);
                                taxJson.put("taxNo", taxpayer.get("taxpayer_tax_no"));
                                // orgId is resolved from the taxpayer_org reference through
                                // DynamicObjectUtil, while taxNo is stored as read.
                                taxJson.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(taxpayer.get("taxpayer_org")));
                                taxNoList.add(taxJson);
                            }
                        }
                    }
                    dealApply(taxNoList);
                }
                // executeApply runs whenever the lock is held, even when no configuration was
                // loaded and no request was submitted.
                InvoiceApplyLogService service = new InvoiceApplyLogService();
                service.executeApply();
            }else{
                LOGGER.info("InvoiceDownApplyLockTask-Lock");
            }
        }

        long end = System.currentTimeMillis();
        LOGGER.info("下载许可任务执行结束,耗时：" + (end - start));
    }
    private void dealApply(List<JSONObject> taxNoList){
        if(ObjectUtils.isEmpty(taxNoList)){
            return;
        }
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        int index = 0;
        for (JSONObject taxJson : taxNoList){
            InvoiceApplyServiceTask task = new InvoiceApplyServiceTask(taxJson);
            futureList.add(threadPool.submit(task));
            index++;
            // futureWait gets the running count after each submission, so with a pool of 3 it sees
            // index 1, 2, 3, 4 and so on. The last call after the loop passes the pool size itself
            // as the index.
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }
}
