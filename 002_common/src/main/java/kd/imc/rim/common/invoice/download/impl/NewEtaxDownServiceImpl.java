/*
 * Downloads paged invoice or file results for one download-log record, stores each page through
 * the inherited temp-table insert, and writes progress and status back onto the log. invoiceDown
 * holds a distributed lock keyed on the log id, fetches the first page or resumes from apply_step,
 * then hands the rest to downSurplusInvoice. For inout "7" and "8", every page is split by
 * dealData into success and failure items, and failures go to dealFailData. Failed "7" items may
 * be resubmitted through applyDownFile to a shared pool, with a retry count read from json_tag.
 * For "8", distinct failure descriptions are pushed asynchronously through sendErrMsg.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.RpaFileDownRetryTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

import org.apache.commons.lang3.tuple.Pair;

public class NewEtaxDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxDownServiceImpl.class);
    private static final int THREADPOOL_SIZE = 6;

    public NewEtaxDownServiceImpl() {
        super();
        // This type code is passed to checkOffFlag and to every insertInputOutDataToTmp call in
        // this class.
        this.dkType = "4";
    }

    /**
     * The pool is static, so every instance shares it. Retry tasks from applyDownFile queue here,
     * and at most six run at once.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("RpaFileDownRetryTask", THREADPOOL_SIZE);


    /**
     * Returns the downloader's JSON on success or handled failure, or an error JSON built from the
     * exception or lock failure. If downLoadInvoices returns null, neither branch runs: nothing is
     * saved and null is returned.
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载RPA发票或者文件{}-{}", taxNo, downLog.get("batch_no"));
        // orgId is unboxed for this comparison, so it must not be null. Zero falls back to the
        // request context's org.
        if (0 == orgId) {
            orgId = requestContext.getOrgId();
        }
        if (checkOffFlag(dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxDownServiceImpl_0", "imc-rim-common", new Object[0]));
        }
        int applyStep = downLog.getInt("apply_step");

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", downLog.getString("taskno"));

        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_e_inout_down_pagesize");
        param.put("currentPage", 1);
        // A positive apply_step resumes from that page. For example, apply_step 3 starts at page
        // 3, and downSurplusInvoice then continues from page 4.
        if (applyStep > 0) {
            param.put("currentPage", applyStep);
        }
        param.put("pageSize", pageSize);

        String inout = downLog.getString("inout");
        JSONObject resultJson = null;
        String preGovStatus = downLog.getString("gov_status");
        String key = getLockKey(downLog.get("id"));
        Date invoiceStartdate = downLog.getDate("invoice_startdate");
        Date invoiceEnddate = downLog.getDate("invoice_enddate");
        DLock lock = LockUtils.createDLockByMd5(key, "NewEtaxDownServiceImpl.Lock");
        // try-with-resources closes the lock whether or not tryLock succeeded.
        try (DLock processlock = lock) {
            if (lock.tryLock()) {
                try {
                    resultJson = downLoadInvoices(param, orgId);
                    // Error code "1651" is processed exactly like a success.
                    if (resultJson != null && (ResultContant.isSuccess(resultJson) || "1651".equals(resultJson.getString("errcode")))) {
                        // The count is reset only for a fresh run or page 1. Resuming from page 2
                        // or later keeps the count already accumulated.
                        if (applyStep < 2) {
                            downLog.set("total_num", 0);
                        }
                        int totalPage = resultJson.getIntValue("totalPage");
                        // These values are provisional and are overwritten below for the
                        // empty-page and unfinished-page cases.
                        downLog.set("gov_status", "8");
                        downLog.set("download_errcode", "3");
                        JSONArray invoiceArray = resultJson.getJSONArray("data");
                        if (!CollectionUtils.isEmpty(invoiceArray)) {
                            if ("7".equals(inout) || "8".equals(inout)) {
                                try {
                                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
                                    Pair<JSONArray, JSONArray> pair = dealData(invoiceArray, downLog);
                                    resultJson.put("data", pair.getLeft());
                                    JSONArray failArray = pair.getRight();
                                    dealFailData(downLog, orgId, inout, invoiceType, failArray);
                                } catch (Throwable e) {
                                    LOGGER.info("重新下载文件异常", e);
                                }
                            }
                            // Every page, the first one included, uses the current total_num as
                            // its offset.
                            insertInputOutDataToTmp(downLog, resultJson, inout, downLog.getInt("total_num"), "7", dkType);
                            boolean downSurplusInvoice = downSurplusInvoice(downLog, param, param.getIntValue("currentPage") + 1, totalPage, orgId, inout);
                            // True means every page arrived, so apply_step returns to 1 and the
                            // next run starts from page 1. False means downSurplusInvoice has
                            // already stored the failing page number in apply_step for resumption.
                            if (downSurplusInvoice) {
                                downLog.set("apply_step", 1);
                                setDescription(downLog, (String) null);
                            } else {
                                downLog.set("gov_status", "6");
                            }
                        } else {
                            // An empty first page ends the run with status "9" and errcode "4",
                            // and no further pages are requested.
                            downLog.set("gov_status", "9");
                            downLog.set("download_errcode", "4");
                            setDescription(downLog, (String) null);
                        }
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                    } else if (resultJson != null) {
                        // Error codes listed under the "etax_file_asyn_retrycode" config keep the
                        // previous gov_status. Any other code marks the log as "5".
                        Set<String> etaxAsynErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes("etax_file_asyn_retrycode");
                        if (resultJson != null && !etaxAsynErrcodes.contains(resultJson.getString("errcode"))) {
                            downLog.set("gov_status", "5");
                        }
                        setDescription(downLog, resultJson);
                        // 判断是否需要中断任务
                        String dkType = DeductionConstant.getDkType(taxNo);
                        if (checkTaskStop(dkType, resultJson)) {
                            downLog.set("gov_status", "5");
                        }
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                    }
                } catch (Exception e) {
                    LOGGER.error(downLog.get("batch_no") + "下载失败", e);
                    if (e instanceof MsgException) {
                        resultJson = ResultContant.createJSONObject(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
                    } else if (e instanceof KDException) {
                        KDException kdException = (KDException) e;
                        resultJson = ResultContant.createJSONObject(kdException.getErrorCode().getCode(), kdException.getErrorCode().getMessage());
                    } else {
                        resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载失败", "NewEtaxDownServiceImpl_1", "imc-rim-common", new Object[0]));
                    }
                    setDescription(downLog, e.getMessage());
                    downLog.set("gov_status", preGovStatus);
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                }
            } else {
                // When another caller holds the batch lock, the log is left unchanged and unsaved.
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("该批次正在在下载中,请稍后再试", "NewEtaxDownServiceImpl_2", "imc-rim-common", new Object[0]));
            }
        }
        return resultJson;
    }

    /**
     * Handles one page's failed items. For "8" it pushes distinct descriptions in the background;
     * when the log has a positive invoice type it calls addInvoiceType; then it builds one account
     * record per failure with code "11" and saves them in a single batch.
     */
    private void dealFailData(DynamicObject downLog, Long orgId, String inout, Long invoiceType, JSONArray failArray) {
        //保存错误数据到表中
        if (!CollectionUtils.isEmpty(failArray)) {
            LOGGER.info("销项文件下载，推送错误数据给开票，{}", failArray.toString());
            if ("8".equals(inout)) {
                // The lambda runs on another thread with the current request context and reads
                // downLog there, so it sees the log's taskno at that moment.
                ThreadPools.executeOnceIncludeRequestContext("NewEtaxDownServiceImpl-send-fail-message", () -> {
                    String taskno = downLog.getString("taskno");
                    // A set removes duplicate descriptions, so each distinct reason is sent once
                    // per page.
                    Set<String> errMsg = new HashSet<>(failArray.size());
                    for (int i = 0; i < failArray.size(); i++) {
                        JSONObject fail = failArray.getJSONObject(i);
                        if (fail != null) {
                            errMsg.add(fail.getString("description"));
                        }
                    }
                    if (!CollectionUtils.isEmpty(errMsg)) {
                        JSONObject invokeParam = new JSONObject();
                        invokeParam.put("batchNo", taskno);
                        JSONArray failReasons = new JSONArray(errMsg.size());
                        for (String msg : errMsg) {
                            failReasons.add(msg);
                        }
                        invokeParam.put("failReasons", failReasons);
                        LOGGER.info("销项文件下载，推送错误数据给开票-参数{}", invokeParam);
                        JSONObject result = sendErrMsg(invokeParam);
                        LOGGER.info("销项文件下载，推送错误数据给开票-结果{}", result);
                    }
                });

            }
            if (invoiceType > 0) {
                addInvoiceType(invoiceType, "4", failArray);
            }
            String batchNo = downLog.getString("batch_no");
            List<DynamicObject> syncAccountList = new ArrayList<>(8);
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject failInvoice = failArray.getJSONObject(i);
                DynamicObject account = getAccountDynamicObject(failInvoice, batchNo, "11", inout, null, orgId);
                syncAccountList.add(account);
            }
            if (!CollectionUtils.isEmpty(syncAccountList)) {
                SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
            }
        }
    }

    /**
     * Calls updateRpaFailReason on the "sim" app's InvoiceAddServiceImpl. A blank reply yields
     * null; any other reply is cast to String and parsed as JSON.
     */
    public JSONObject sendErrMsg(JSONObject param) {
        Object result = DispatchServiceHelper.invokeBizService("imc", "sim", "InvoiceAddServiceImpl", "updateRpaFailReason", new Object[]{param});
        if (StringUtils.isBlank(result)) {
            return null;
        } else {
            return JSONObject.parseObject((String) result);
        }
    }

    /**
     * Fetches pages startPage through totalPage, reusing and mutating param's currentPage. It
     * returns false at the first null or unsuccessful page after storing that page in apply_step
     * and setting the description. It returns true once the loop ends, or at once when totalPage
     * is 1 or less.
     */
    public boolean downSurplusInvoice(DynamicObject downLog, JSONObject param, int startPage, int totalPage, Long orgId, String inout) {
        if (totalPage <= 1) {
            return true;
        }
        Date invoiceStartdate = downLog.getDate("invoice_startdate");
        Date invoiceEnddate = downLog.getDate("invoice_enddate");
        JSONObject resultJson = null;
        for (int currentPage = startPage; currentPage <= totalPage; currentPage++) {
            param.put("currentPage", currentPage);
            resultJson = downLoadInvoices(param, orgId);
            if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
                downLog.set("apply_step", currentPage);
                setDescription(downLog, resultJson);
                return false;
            }
            JSONArray invoiceArray = resultJson.getJSONArray("data");
            // The same success and failure split as the first page is applied here, but only
            // Exception is caught, not Throwable.
            if ("7".equals(inout) || "8".equals(inout)) {
                try {
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
                    Pair<JSONArray, JSONArray> pair = dealData(invoiceArray, downLog);
                    resultJson.put("data", pair.getLeft());
                    JSONArray failArray = pair.getRight();
                    dealFailData(downLog, orgId, inout, invoiceType, failArray);
                } catch (Exception e) {
                    LOGGER.info("重新下载文件异常", e);
                }
            }
            int totalNum = downLog.getInt("total_num");
            insertInputOutDataToTmp(downLog, resultJson, inout, totalNum, "7", dkType);
        }
        return true;
    }

    /**
     * Tags each non-null item with the log's taskno as batchNo, then sorts it by status: "1" is a
     * success, and any other value, including a missing one, is a failure. Null items are dropped.
     * Failures are returned whether or not a retry was submitted.
     */
    private Pair<JSONArray, JSONArray> dealData(JSONArray invoiceArray, DynamicObject downLog) {
        JSONArray successArray = new JSONArray();
        JSONArray failArray = new JSONArray();
        if (CollectionUtils.isEmpty(invoiceArray) || downLog == null) {
            return Pair.of(successArray, failArray);
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice != null) {
                invoice.put("batchNo", downLog.getString("taskno"));
                String status = invoice.getString("status");
                if ("1".equals(status)) {
                    successArray.add(invoice);
                } else {
                    failArray.add(invoice);
                }
            }
        }
        String inout = downLog.getString("inout");
        // Only input-side ("7") failures are resubmitted for file download.
        if (!CollectionUtils.isEmpty(failArray) && "7".equals(inout)) {
            try {
                // 失败的数据重新申请文件下载
                String json = downLog.getString("json_tag");
                int reapplyTimes = 0;
                int maxReapplyTimes = 3;
                maxReapplyTimes = InvoiceDownloadConstant.getPageSizeFromConfig(maxReapplyTimes, "down_file_reapply_max_times");
                if (StringUtils.isNotEmpty(json)) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(json);
                        reapplyTimes = jsonObject.getIntValue("reapplyTimes");
                    } catch (Exception e) {
                        LOGGER.info("down-file解析异常", e);
                    }
                }
                // The stored count is incremented before the comparison. For example, with a
                // stored 2 and max 3, the count becomes 3 and a retry is sent carrying 3; with a
                // stored 3, it becomes 4 and no retry is sent. json_tag itself is not updated
                // here.
                if (++reapplyTimes <= maxReapplyTimes) {
                    String taxNo = downLog.getString("tax_no");
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
                    Date invoiceStartdate = downLog.getDate("invoice_startdate");
                    Date invoiceEnddate = downLog.getDate("invoice_enddate");
                    applyDownFile(failArray, taxNo, invoiceType, invoiceStartdate, invoiceEnddate, reapplyTimes);
                }
            } catch (Exception e) {
                LOGGER.info("重新下载文件异常", e);
            }
        }
        return Pair.of(successArray, failArray);
    }

    /**
     * Collects non-null items with a non-blank invoiceNo and submits one retry task for all of
     * them. The task is queued on the shared pool with the current request context, and the method
     * returns without waiting.
     */
    private void applyDownFile(JSONArray invoiceArray, String taxNo, Long invoiceTypeParam, Date invoiceStartdate, Date invoiceEnddate, int reapplyTimes) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return;
        }
        List<JSONObject> invoiceList = new ArrayList<>();
        for (int i = 0; i < invoiceArray.size(); i++) {
            if (invoiceArray.getJSONObject(i) != null) {
                invoiceList.add(invoiceArray.getJSONObject(i));
            }
        }
        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }
        List<String> invoiceNoList = invoiceList.stream().filter(t -> StringUtils.isNotBlank(t.getString("invoiceNo"))).map(t -> t.getString("invoiceNo")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(invoiceNoList)) {
            LOGGER.info("重新申请文件下载，发票号码为空，不申请");
            return;
        }
        RpaFileDownRetryTask rpaFileDownRetryTask = new RpaFileDownRetryTask(RequestContext.get(),
                taxNo, invoiceNoList, invoiceTypeParam, invoiceStartdate, invoiceEnddate, reapplyTimes);
        threadPool.submit(rpaFileDownRetryTask);
    }

}
