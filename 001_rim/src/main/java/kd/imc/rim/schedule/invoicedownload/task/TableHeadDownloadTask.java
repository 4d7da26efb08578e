/*
 * Scheduled job that, under a cluster lock, loads download-configuration records and asks
 * InvoiceDownServiceFactory for a downloader for each taxpayer row in their userorg entries, then
 * runs it. Two passes run in order over the same records: all "head" downloads first, then all
 * "taxperiod" downloads. Small-scale taxpayers and rows for which the factory returns no service
 * are skipped, and the time spent on each taxpayer is logged.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 下载发票表头
 */
public class TableHeadDownloadTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TableHeadDownloadTask.class);
    private static final String CONFIG_KEY = "head_down_size";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载发票头数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // Page size defaults to 200 when head_down_size is not configured. It is read before the
        // lock, so it is looked up even when the lock is busy.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(200, CONFIG_KEY);
        try (DLock lock = DLock.create("TableHeadDownloadLockTask","TableHeadDownloadLockTask.lock")) {
            if (lock.tryLock()) {
                List<Long> idList = InvoiceDownTaskHelper.getDownIds("invoice_head_down_cache");
                DynamicObject[] dynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_init", idList,
                    pageSize, "invoice_head_down_cache");
                // Returning here still closes the lock through try-with-resources, but it skips
                // the closing elapsed-time log.
                if (ObjectUtils.isEmpty(dynamicObjects)) {
                    return;
                }
                downInvoice(dynamicObjects, "head", requestContext);
                // The taxperiod pass starts only after the head pass has finished for every record
                // and taxpayer.
                downInvoice(dynamicObjects, "taxperiod", requestContext);
            }else{
                LOGGER.info("TableHeadDownloadLockTask-Lock");
            }
        }

        long end = System.currentTimeMillis();
        LOGGER.info("下载发票头数据定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * Walks every configuration and its userorg rows one after another on the calling thread, and
     * passes over a configuration with an empty userorg. An exception from invoiceDown is not
     * caught here, so it ends the whole run, including the later pass.
     */
    private void downInvoice(DynamicObject[] dynamicObjects, String downType, RequestContext requestContext) {
        InvoiceDownService downService = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection orgList =
                dynamicObject.getDynamicObjectCollection("userorg");
            if (!CollectionUtils.isEmpty(orgList)) {
                for (DynamicObject orgObj : orgList) {
                    long start = System.currentTimeMillis();
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                    String taxNo = orgObj.getString("taxpayer_tax_no");
                    // 判断是否小规模
                    if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                        LOGGER.info("{}-小规模纳税人,不支持下载进项关键要素信息", taxNo);
                        continue;
                    }
                    // A service is requested for each taxpayer and download type. A null result
                    // means there is no service for this pair, so the row is skipped without a
                    // timing log.
                    downService = InvoiceDownServiceFactory.newInstanceForDown(downType, taxNo);
                    if (downService == null) {
                        continue;
                    }
                    downService.invoiceDown(dynamicObject, requestContext, orgId, taxNo);
                    LOGGER.info("{}-下载表头耗时:{}", taxNo, System.currentTimeMillis() - start);
                }
            }
        }
    }
}
