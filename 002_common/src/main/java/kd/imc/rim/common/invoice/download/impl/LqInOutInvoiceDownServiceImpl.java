/*
 * Downloads one batch of incoming or outgoing invoices from the 乐企 service and records the outcome
 * on a download-log record (`rim_down_log`). `invoiceDown` builds a request from the log's invoice
 * type, tax number and task number. It calls the service while holding a distributed lock keyed on
 * the log id, then branches on the result code `cljg`. Successful data is Base64/GZip-decoded,
 * converted, written to the sync account and, for electronic invoices, handed to a background file
 * download. Packages after the first are fetched by `downSurplusInvoice`, and
 * `insertInputOutDataSyncLog` adds each package's count to `total_num`. A failed call whose
 * message marks the batch as expired can trigger a fresh apply instead of just recording the
 * error.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.LqIncrementDownResultDealTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Download service for the 乐企 channel; the base `InvoiceDownService` supplies `checkOffFlag`,
 * `setDescription`, `convertLqInvoice` and `insertSyncInputOutDataAccount`.
 */
public class LqInOutInvoiceDownServiceImpl extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(LqInOutInvoiceDownServiceImpl.class);

    public LqInOutInvoiceDownServiceImpl() {
        // `dkType` is the channel code that `invoiceDown` passes to `checkOffFlag`, so the on/off
        // configuration checked is the one for "5".
        dkType = "5";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        JSONObject result = null;
        LOGGER.info("乐企-发票下载开始：{}，{}", taxNo, downLog.get("batch_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));

        boolean offFlag = checkOffFlag(dkType, taxNo);
        if (offFlag) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置", "LqInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }

        String batchNo = downLog.getString("taskno");
        String awsType = downLog.getString("aws_invoice_type");

        JSONObject param = new JSONObject();
        // The task number is the batch serial sent to the service, so without it no request can be
        // built.
        if (StringUtils.isEmpty(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("批次号为空", "LqInOutInvoiceDownServiceImpl_7", "imc-rim-common"));
        }

        // Only the general invoice request (`PLFPXZSQFK`) passes its decoded data to
        // `supUseDataResult`. The `HGJKS` and `WITHHOLDING` types use a `pclsh` batch field
        // instead of `lsh` and skip that step.
        boolean isGetRisk = true;
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            param.put("api_type", "PLHGJKSXZSQFK");
            param.put("pclsh", batchNo);
            isGetRisk = false;
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            param.put("api_type", "PLZZSDKDJWSPZXZSQFK");
            param.put("kjywrsbh", taxNo);
            param.put("pclsh", batchNo);
            isGetRisk = false;
        } else {
            param.put("lsh", batchNo);
            param.put("api_type", "PLFPXZSQFK");
        }

        // Kept so the exception handler can put `gov_status` back to its value from before this
        // attempt.
        String preStatus = downLog.getString("gov_status");
        param.put("nsrsbh", taxNo);
        // The first call always asks for package 1; `downSurplusInvoice` later overwrites this
        // field in the same `param` object for packages 2 and up.
        param.put("packageno", "1");
        // The lock is per log id, so two callers processing the same log cannot both call the
        // service; the second gets the "in progress" failure below.
        String lockkey = "rim.lqinoutCollectinvoicedata-" + downLog.get("id");
        try (DLock lock = LockUtils.createDLockByMd5(lockkey, ResManager.loadKDString("下载乐企发票", "LqInOutInvoiceDownServiceImpl_5", "imc-rim-common"))) {
            if (lock.tryLock()) {
                result = invokeService(param);
                LOGGER.info("乐企-发票下载返回结果：{}", result);
                String inout = downLog.getString("inout");
                if (ResultContant.isSuccess(result)) {
                    JSONObject data = result.getJSONObject("data");
                    // This early return happens inside the lock, before the save at the end of the
                    // locked block.
                    if (data == null) {
                        result = ResultContant.createJSONObject("0201", ResManager.loadKDString("result data节点为空", "LqInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
                        setDescription(downLog, result);
                        return result;
                    }
                    // If `packagecount` is missing, `getInteger` returns null, unboxing throws,
                    // and the count stays 1, so only the first package is read.
                    int packageNum = 1;
                    try {
                        packageNum = data.getInteger("packagecount");
                    } catch (Exception e) {
                    }
                    // Provisional "finished" status. Code "2", code "3" and an empty `sjl`
                    // overwrite it; any other `cljg` leaves it as set here, with the raw service
                    // result returned.
                    downLog.set("gov_status", "8");
                    downLog.set("download_errcode", "3");
                    downLog.set("total_num", 0);
                    setDescription(downLog, (String) null);
                    String cljg = data.getString("cljg");
                    if ("1".equals(cljg)) {
                        String sjl = data.getString("sjl");
                        // An empty `sjl` gets the same status pair as `cljg` "2".
                        if (StringUtils.isEmpty(sjl)) {
                            downLog.set("gov_status", "9");
                            downLog.set("download_errcode", "4");
                        }
                        String dataResult = "";
                        // A decode failure is passed on to the outer handler, which restores the
                        // previous status and reports a failure.
                        try {
                            dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                        } catch (Exception e) {
                            throw e;
                        }
                        LOGGER.info("解密数据流：{}", dataResult);
                        // If the decoded text is empty, no invoices are recorded, `total_num`
                        // stays 0 and the remaining packages are not requested.
                        if (StringUtils.isNotEmpty(dataResult)) {
                            JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                            LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
                            if (isGetRisk) {
                                dealTask.supUseDataResult(invoiceArray, awsType, taxNo);
                            }
                            result = ResultContant.createSuccessJSONObject();
                            // `result` was replaced by a fresh success object just above, so the
                            // caller gets only the converted invoices under `data`, not the raw
                            // service payload.
                            JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray, inout);
                            try {
                                NewEtaxInOutInvoiceDownServiceImpl inoutInvoiceDownService = new NewEtaxInOutInvoiceDownServiceImpl(false);
                                // File download runs only for electronic invoice types when
                                // `isDownFile` allows it for this tax number. It runs on a pool
                                // thread with the caller's `requestContext` copied in, so this
                                // method does not wait for it. Errors raised while scheduling are
                                // logged and do not affect the result.
                                if (InputInvoiceTypeEnum.isEleInvoice(invoiceType) && inoutInvoiceDownService.isDownFile(taxNo)) {
                                    ThreadPools.executeOnceIncludeRequestContext("LqIncrementDownResultDealTask-downFile1", () -> {
                                        RequestContext.copyAndSet(requestContext);
                                        dealTask.applyDownFile(downData, invoiceType, taxNo);
                                    });
                                }
                            } catch (Exception e) {
                                LOGGER.info("applyDownFile error: ", e);
                            } // 调用业务方法下载电票的ofd文件
                            result.put("data", downData);
                            // Adds this package's invoice count to `total_num`, which was reset to
                            // 0 above. Later packages keep adding to it.
                            insertInputOutDataSyncLog(downLog, result, inout);
                            downSurplusInvoice(downLog, param, packageNum, taxNo, inout, isGetRisk, invoiceType);
                        }
                    } else if ("2".equals(cljg)) {
                        downLog.set("gov_status", "9");
                        downLog.set("download_errcode", "4");
                    } else if ("3".equals(cljg)) {
                        downLog.set("gov_status", "7");
                        downLog.set("download_errcode", "6");
                        // Only code "3" turns the returned result into a failure; codes "1" and
                        // "2" return the success or service result.
                        result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("发票归集失败", "LqInOutInvoiceDownServiceImpl_6", "imc-rim-common"));
                    }
                } else {
                    setDescription(downLog, result);
                    // `setDescription` has already stored the failure message. `checkSerialNo`
                    // decides whether the message means the batch serial is no longer usable.
                    if (result != null && checkSerialNo(result.getString("description"))) {
                        if ("3".equals(downLog.getString("sync_type"))) {
                            Date invoiceStartdate = downLog.getDate("invoice_startdate");
                            Date invoiceEnddate = downLog.getDate("invoice_enddate");
                            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(invoiceStartdate);
                            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(invoiceStartdate);
                            // Re-applying only happens when the log covers exactly one calendar
                            // month. For example, a start on the first of a month and an end on
                            // that same month's last day qualifies. An end in the following month
                            // does not, because both bounds are compared with the start date's
                            // month, as formatted date strings.
                            if (DateUtils.format(firstDateOfMonth).equals(DateUtils.format(invoiceStartdate)) && DateUtils.format(lastDateOfMonth).equals(DateUtils.format(invoiceEnddate))) {
                                InputOutInvoiceApplyService inputOutApplyService = new LqInputOutInvoiceApplyServiceImpl();
                                long id = downLog.getLong("id");
                                // A comma-separated `aws_invoice_type` is re-applied one type at a
                                // time. A single type goes through `againApply` on the existing
                                // log id.
                                if (StringUtils.isNotBlank(awsType) && awsType.contains(",")) {
                                    List<String> awsTypeList = CommonUtils.getMultiValues(awsType);
                                    for (String awsTypeParam : awsTypeList) {
                                        if (StringUtils.isBlank(awsTypeParam)) {
                                            continue;
                                        }
                                        Pair<Boolean, Long> pair = inputOutApplyService.isApplyHistory(null, awsTypeParam, inout, taxNo, invoiceStartdate, invoiceEnddate);
                                        // A false left value from `isApplyHistory` means data for
                                        // this type and period already exists, so no new apply is
                                        // sent for it.
                                        if (!pair.getLeft()) {
                                            LOGGER.error("已存在数据，不再申请, id:{}, awsType: {}", id, awsTypeParam);
                                            continue;
                                        }
                                        try {
                                            QFilter qFilter = new QFilter("id", "=", id);
                                            // Re-reads the log by id to get the org and the stored
                                            // period. A failure for one type is logged and the
                                            // loop moves on to the next type.
                                            DynamicObject logObj = QueryServiceHelper.queryOne("rim_down_log", "id,invoice_type.id AS invoice_type,inout,invoice_startdate,invoice_enddate,org.id AS org,tax_no,apply_date,batch_no,aws_invoice_type", qFilter.toArray());
                                            inputOutApplyService.applyInputOutDownInvoice(null,
                                                    null, awsTypeParam,
                                                    logObj.getString("inout"), logObj.getLong("org"), logObj.getString("tax_no"),
                                                    logObj.getDate("invoice_startdate"), logObj.getDate("invoice_enddate"));
                                        } catch (Exception e) {
                                            LOGGER.error("rpa切换乐企，重新申请失败", e);
                                        }
                                    }
                                    // After the multi-type re-apply, the old log is closed with
                                    // status 7/10 and saved before returning, so the save at the
                                    // end of the locked block is not reached.
                                    downLog.set("gov_status", "7");
                                    downLog.set("download_errcode", "10");
                                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                                    return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("rpa切换乐企-旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_5", "imc-rim-common"));
                                } else {
                                    // This path returns without setting status or saving `downLog`
                                    // here; `againApply` receives only the id.
                                    inputOutApplyService.againApply(id);
                                    return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
                                }

                            }
                        }
                        // Reached when the expired-serial case does not lead to a re-apply:
                        // `sync_type` is not "3", or the range is not one whole month. A failure
                        // whose message is not recognised keeps its status and only gets the
                        // description.
                        downLog.set("gov_status", "7");
                        downLog.set("download_errcode", "10");
                    }
                }
                // One save covers every status, count and description change made above, except on
                // the early-return paths.
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            } else {
                // The lock is taken with `tryLock`, so a busy batch fails at once and `downLog` is
                // left untouched.
                result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "LqInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
            }
        } catch (Exception e) {
            LOGGER.error("下载全量发票失败" + taxNo, e);
            // Any exception inside the locked block is caught here, including a decode failure for
            // the first package. The status goes back to `preStatus`, the exception message
            // becomes the description, and the log is saved.
            downLog.set("gov_status", preStatus);
            setDescription(downLog, e.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载全量发票失败", "LqInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
        }
        return result;
    }

    /**
     * 检测是否为下载批次已过期
     */
    private boolean checkSerialNo(String description) {
        // A blank description never counts as an expired serial.
        if (StringUtils.isBlank(description)) {
            return false;
        }
        switch (description) {
            case "批次流水号不存在":
            case "批次流水号格式不正确":
                return true;
        }
        // The config value is searched as one string, so any description that is a substring of it
        // matches. For example, a config of "A;B" matches the description "B".
        String config = RimConfigUtils.getConfig("rim_down", "lq_again_apply_msg");
        if (StringUtils.isNotBlank(config)) {
            return config.contains(description);
        }
        return false;

    }

    private JSONObject invokeService(JSONObject param) {
        return LqConvertUtil.invokeService(param);
    }

    @Override
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String downDataType) {
        JSONArray fullDataArray = dataJson.getJSONArray("data");
        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        int totalNum = downLog.getInt("total_num");
        if (!CollectionUtils.isEmpty(fullDataArray)) {
            totalNum += fullDataArray.size();
            insertSyncInputOutDataAccount(fullDataArray, batchNo, "5", "3", orgId, downDataType, downLog);
        }
        downLog.set("total_num", totalNum);
    }

    /**
     * Fetches packages 2 through `packageCount` with the same request, processing each the way
     * `invoiceDown` processes the first. For example, a count of 3 makes two more calls, with
     * package numbers 2 and 3.
     */
    private void downSurplusInvoice(DynamicObject downLog, JSONObject param, int packageCount, String taxNo, String inout, boolean isGetRisk, Long invoiceType) {
        // The first package has already been handled by the caller, so a count of 0 or 1 needs no
        // more calls.
        if (packageCount <= 1) {
            return;
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        String awsType = downLog.getString("aws_invoice_type");
        for (int i = 2; i <= packageCount; i++) {
            param.put("packageno", i);
            JSONObject result = invokeService(param);
            // Failed calls, empty data and any `cljg` other than "1" are skipped silently; they do
            // not change the log's status or stop the loop.
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                if (!ObjectUtils.isEmpty(data)) {
                    String cljg = data.getString("cljg");
                    if ("1".equals(cljg)) {
                        String sjl = data.getString("sjl");
                        String dataResult = "";
                        // Unlike the first package, a decode failure here is swallowed, and the
                        // empty result makes this package be skipped.
                        try {
                            dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                        } catch (Exception e) {
                        }
                        LOGGER.info("解密数据流：{}", dataResult);
                        if (StringUtils.isNotEmpty(dataResult)) {
                            JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                            LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
                            if (isGetRisk) {
                                dealTask.supUseDataResult(invoiceArray, awsType, taxNo);
                            }
                            JSONObject resultJson = ResultContant.createSuccessJSONObject();
                            JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray, inout);
                            try {
                                NewEtaxInOutInvoiceDownServiceImpl inoutInvoiceDownService = new NewEtaxInOutInvoiceDownServiceImpl(false);
                                if (InputInvoiceTypeEnum.isEleInvoice(invoiceType) && inoutInvoiceDownService.isDownFile(taxNo)) {
                                    // The context is captured on the calling thread because this
                                    // method has no `requestContext` parameter; the pool task
                                    // copies it before downloading files.
                                    RequestContext requestContext = RequestContext.get();
                                    ThreadPools.executeOnceIncludeRequestContext("LqIncrementDownResultDealTask-downFile2", () -> {
                                        RequestContext.copyAndSet(requestContext);
                                        dealTask.applyDownFile(downData, invoiceType, taxNo);
                                    });
                                }
                            } catch (Exception e) {
                                LOGGER.info("applyDownFile error: ", e);
                            } // 调用业务方法下载电票的ofd文件
                            resultJson.put("data", downData);
                            // Adds this package's count to the `total_num` already set from
                            // earlier packages. The caller's final save persists it.
                            insertInputOutDataSyncLog(downLog, resultJson, inout);
                        }
                    }
                }
            }
        }
    }

}
