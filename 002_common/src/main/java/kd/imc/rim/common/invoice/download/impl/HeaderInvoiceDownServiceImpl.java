/*
 * Downloads invoice headers for a tax number in batches and writes each batch into the sync log
 * and ledger. invoiceDown checks whether downloading is switched off. It then runs down under a
 * per-tax-number lock, or returns a timeout result if the lock is not obtained in time. down keeps
 * requesting sync type "06" until the response stops asking to continue, and passes every
 * successful response to insertHeaderSyncLog. insertHeaderSyncLog splits type "15" invoices into
 * their own batch and pages the rest at 1000 per batch. For incremental downloads it then sends a
 * receipt carrying the response's task number.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 表头下载
 */
public class HeaderInvoiceDownServiceImpl extends InvoiceDownService {

    private static Log logger = LogFactory.getLog(HeaderInvoiceDownServiceImpl.class);

    /**
     * 下载类型 1：增量下载，4：按属期，9：当期
     */
    protected static final String SYNC_TYPE_HEAD = "1";

    protected static final String SYNC_TYPE_TAXPERIOD = "4";

    protected static final String CURRENT_PERIOD_DOWM = "9";

    protected static final String HIS_PERIOD_DOWM = "10";

    public HeaderInvoiceDownServiceImpl() {
        super();
        // This deduction type is what checkOffFlag tests in invoiceDown.
        this.dkType = "2";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        logger.info("开始下载增量发票或者按属期下载发票{}", taxNo);
        Date startDate = downInit.getDate("begin");
        // When downloading is configured off, the result uses the need-login code and no lock is
        // taken.
        if (checkOffFlag(dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置",
                    "HeaderInvoiceDownServiceImpl_0", "imc-rim-common", new Object[0]));
        }
        // The lock key is built from the tax number, so two downloads for the same taxpayer run
        // one after the other; if the wait times out, the fallback returns code "0223" instead of
        // downloading.
        String key = getLockKey(taxNo);
        // 尝试获取锁
        int waitSeconds = InvoiceDownloadConstant.getPageSizeFromConfig(10, "down_wait_seconds");
        return LockUtils.lock(key, "HeaderInvoiceDownServiceImpl.lock", waitSeconds,
                () -> down(taxNo, orgId, startDate, requestContext),
                () -> ResultContant.createJSONObject("0223", ResManager.loadKDString("上锁超时", "HeaderInvoiceDownServiceImpl_1",
                        "imc-rim-common", new Object[0])));
    }

    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // An organization id of 0 is replaced by the organization of the request context before
        // the deduct service is created.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        JSONObject postData = new JSONObject();
        postData.put("taxNo", taxNo);
        postData.put("synctype", "06");
        // The first batch number is taken before the loop; later responses each get a fresh one at
        // the end of an iteration.
        String batchNo = getDownBatchNo();
        JSONObject resultJson = null;
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
        try {
            while (true) {
                // Only the request id changes between iterations; tax number and sync type are
                // reused.
                postData.put("requestId", UUID.randomUUID());
                resultJson = deductService.queryInvoices(postData);
                // A failed response is returned as is, and batches already logged in earlier
                // iterations stay recorded.
                if (!ResultContant.isSuccess(resultJson)) {
                    return resultJson;
                }
                // 每批下载结果使用各自的批次号
                insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, SYNC_TYPE_HEAD, resultJson);
                // Only a continue flag of "Y" asks for another round; any other value, or none,
                // ends the loop after the current batch is logged.
                if (!"Y".equals(resultJson.getString("continueFlag"))) {
                    break;
                }
                batchNo = getDownBatchNo();
            }
        } catch (MsgException msgException) {
            // A MsgException keeps its own code and message, while any other exception becomes the
            // generic failure code; on success the returned result is the last response received.
            resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
            logger.info("表头下载失败:{},{}", taxNo, resultJson);
        } catch (Exception e) {
            logger.error("表头下载失败:" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("表头下载失败",
                    "HeaderInvoiceDownServiceImpl_2", "imc-rim-common", new Object[0]));
        }
        return resultJson;
    }

    /**
     * 插入表头表日志和台账
     *
     * @param orgId       组织id信息
     * @param taxNo       纳税人识别号
     * @param startDate   下载发起时间
     * @param batchNo     批次号
     * @param syncType    下载类型
     * @param dataJson    下载结果
     */
    protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo, String syncType,
                                       JSONObject dataJson) {
        // Passes null invoice dates, so logs written by this overload carry no invoice date range.
        insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, syncType, dataJson, null, null);
    }

    /**
     * 插入表头表日志和台账
     *
     * @param orgId     组织id信息
     * @param taxNo     纳税人识别号
     * @param startDate 下载发起时间
     * @param batchNo   批次号
     * @param syncType  下载类型
     * @param dataJson  下载结果
     * @param beginDate 开票开始时间
     * @param endDate   开票结束时间
     */
    protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo, String syncType,
                                       JSONObject dataJson, Date beginDate, Date endDate) {
        JSONArray dataArray = dataJson.getJSONArray("data");
        // An empty or missing data array returns at once, so no receipt is sent even for an
        // incremental download.
        if (CollectionUtils.isEmpty(dataArray)) {
            return;
        }

        logger.info("表头下载入同步台账日志表:{},下载类型{},发票数量:{}", taxNo, syncType, dataArray.size());
        String taskNo = dataJson.getString("taskNo");

        // 分离出通行费发票存入单独的批次
        JSONArray tollInvoices = new JSONArray();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            String invoiceType = invoice.getString("invoiceType");
            // Invoices of type "15" are collected into a separate batch with their own batch
            // number.
            if ("15".equals(invoiceType)) {
                tollInvoices.add(invoice);
            }
        }
        if (!CollectionUtils.isEmpty(tollInvoices)) {
            String tollBatchNo = getDownBatchNo();
            DynamicObject tollSyncLog =
                getDownLogDynamicObject(tollBatchNo, taskNo, orgId, taxNo, tollInvoices.size(), syncType);
            tollSyncLog.set("invoice_startdate", beginDate);
            tollSyncLog.set("invoice_enddate", endDate);
            insertHeaderSyncAccount(tollSyncLog, startDate, tollInvoices);

            // Removing them changes the response's own data array, so they are not logged a second
            // time with the remaining invoices.
            dataArray.removeAll(tollInvoices);
        }

        if (CollectionUtils.isEmpty(dataArray)) {
            // If only type "15" invoices were present, an incremental download still sends its
            // receipt before returning.
            if (SYNC_TYPE_HEAD.equals(syncType)) {
                returnReceipt(taxNo, taskNo, orgId);
            }
            return;
        }

        Integer pageSize = 1000;
        Integer totalDownNum = dataArray.size();
        if (totalDownNum > pageSize) {
            // Ceiling division: 2500 invoices give 3 pages, covering 0–1000, 1000–2000 and
            // 2000–2500; exactly 1000 invoices take the else branch and keep the caller's batch
            // number.
            int page = totalDownNum % pageSize == 0 ? totalDownNum / pageSize : totalDownNum / pageSize + 1;
            JSONArray subDataArray = null;
            for (int i = 0; i < page; i++) {
                if (i != page - 1) {
                    subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, (i + 1) * pageSize);
                } else {
                    subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, totalDownNum);
                }
                // 每页使用新的批次号
                batchNo = getDownBatchNo();
                DynamicObject pageSyncLog =
                    getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, subDataArray.size(), syncType);
                pageSyncLog.set("invoice_startdate", beginDate);
                pageSyncLog.set("invoice_enddate", endDate);
                insertHeaderSyncAccount(pageSyncLog, startDate, subDataArray);
            }
        } else {
            DynamicObject syncLog =
                getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, dataArray.size(), syncType);
            syncLog.set("invoice_startdate", beginDate);
            syncLog.set("invoice_enddate", endDate);
            insertHeaderSyncAccount(syncLog, startDate, dataArray);
        }

        // 只有增量下载需要回执
        if (SYNC_TYPE_HEAD.equals(syncType)) {
            // The receipt is sent only after every batch has been written, and only for sync type
            // "1".
            returnReceipt(taxNo, taskNo, orgId);
        }
    }

    /**
     * 表头下载完后，回执发票到服务商
     *
     * @param taxNo  纳税人识别号
     * @param taskNo 任务编号
     * @param orgId  组织id信息
     */
    private void returnReceipt(String taxNo, String taskNo, Long orgId) {
        JSONObject postData = new JSONObject();
        postData.put("taxNo", taxNo);
        // Sync type "07" with the task number as the condition acknowledges the downloaded task;
        // the response is only logged, so a failed receipt does not change the download result.
        postData.put("synctype", "07");
        postData.put("synccondition", taskNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
        JSONObject resultJson = deductService.queryInvoices(postData);
        logger.info("增量回执返回:{}", resultJson);
    }
}
