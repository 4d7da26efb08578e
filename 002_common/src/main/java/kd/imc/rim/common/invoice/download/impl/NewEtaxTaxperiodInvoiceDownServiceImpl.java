/*
 * Requests header downloads of input invoices for one tax number, for the current tax period or a
 * given past one, from the new electronic tax platform. invoiceInvoiceDown takes a distributed
 * lock per tax number and, if it gets it, goes through down to downByParam. downByParam works in
 * one of two ways. For tax numbers that isSyncDown marks for batch mode, it saves a single batch
 * log row and returns. Otherwise it loops over bill types: it skips those that already have a
 * task, applies for a header download, and writes a download log for each accepted application.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * <p>
 * Title:查询和下载增值税发票的实现类
 * </p>
 *
 */
public class NewEtaxTaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static Log logger = LogFactory.getLog(NewEtaxTaxperiodInvoiceDownServiceImpl.class);

    public NewEtaxTaxperiodInvoiceDownServiceImpl() {
        // The inherited dkType is set to "4", the same type literal used below when checking for
        // and creating batch-mode tasks.
        this.dkType = "4";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        logger.info("开始下载rpa当前属期发票{}", taxNo);
        String cacheKey = "newEleTax_taxperiod-" + taxNo;
        // The lock key holds the tax number, so two calls for one tax number cannot run at once;
        // tryLock does not wait, and a busy lock falls through to the plain success result below,
        // which callers cannot tell apart from a finished run.
        try (DLock lock = LockUtils.createDLockByMd5(cacheKey, "NewEtaxTaxperiodInvoiceDownServiceImpl.lock")) {
            if (lock.tryLock()) {
                return down(taxNo, orgId, downInit.getDate("begin"), requestContext);
            }

        }
        return ResultContant.createSuccessJSONObject();

    }

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return downByParam(taxNo, orgId, startDate, requestContext, param);
    }

    /**
     * 处理税号批次下载
     *
     * @param taxNo 税号
     * @param orgId     企业id
     * @param startDate 开始时间
     * @param rc        rc
     * @param param     AWS请求参数
     * @return json
     */
    public JSONObject downByParam(String taxNo, Long orgId, Date startDate, RequestContext rc, JSONObject param) {
        // An org id of 0 falls back to the org of the request context.
        if (orgId == 0) {
            orgId = (Long) rc.getOrgId();
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        try {
            logger.info("下载增值税表头{}", taxNo);
            NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
            String taxperiod = param.getString("taxPeriod");
            // A non-blank taxPeriod marks a past period: it later selects deductFlag "2" and
            // syncType "10"; a blank one selects deductFlag "1" and syncType "9".
            boolean downHisPeriod = StringUtils.isNotBlank(taxperiod);
            String invoiceType = Optional.ofNullable(param.getString("invoiceType")).orElse("");
            boolean rpaDownSync = isSyncDown(taxNo);
            Date taxperiodDate = null;
            if (StringUtils.isNotBlank(taxperiod)) {
                taxperiodDate = DateUtils.stringToDate(taxperiod, "yyyyMM");
            }
            long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // 登记当前属期数据下载起始点
            if (rpaDownSync) {
                // In batch mode the period is taken from the caller first, then from
                // syncGetTaxperiod, then from DeductionConstant.getSkssq; if all three are empty
                // the method returns code "0002".
                taxperiod = Optional.ofNullable(taxperiod).filter(StringUtils::isNotEmpty).orElseGet(() -> deductService.syncGetTaxperiod(taxNo));
                if (StringUtils.isEmpty(taxperiod)) {
                    taxperiod = DeductionConstant.getSkssq(taxNo);
                }
                if (StringUtils.isEmpty(taxperiod)) {
                    return ResultContant.createJSONObject("0002", ResManager.loadKDString("获取税期失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_1", "imc-rim-common", new Object[0]));
                }
                taxperiodDate = DateUtils.stringToDate(taxperiod, "yyyyMM");
                // If a type "4" task already exists for this tax number, period and invoice type,
                // it returns success without writing a second log row.
                if (existTask(taxNo, taxperiodDate, null, longType, "4", false)) {
                    return resultJson;
                }
                String batchNo = getDownBatchNo();
                // The batch log row gets gov_status "6" and the same period date as both start and
                // end; invoice_type holds the mapped type only when it is positive, otherwise 0.
                DynamicObject downLog = getDownLogDynamicObject(batchNo, UUID.getBatchNoByTaxNo(taxNo), orgId, taxNo, 0, "4");
                downLog.set("gov_status", "6");
                if (longType > 0) {
                    downLog.set("invoice_type", longType);
                    downLog.set("aws_invoice_type", invoiceType);
                } else {
                    downLog.set("invoice_type", 0L);
                }
                downLog.set("invoice_startdate", taxperiodDate);
                downLog.set("invoice_enddate", taxperiodDate);
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            }
            // Batch mode stops here once its log row is saved; the per-bill-type applications
            // below run only for tax numbers not in batch mode.
            if (rpaDownSync) {
                return resultJson;
            }
            Date endTime = null;
            // The end time is the last date of the period's month, as given by
            // getLastDateOfMonthZero; with no period both start and end stay null when existTask
            // is called.
            if (taxperiodDate != null) {
                endTime = DateUtils.getLastDateOfMonthZero(taxperiodDate);
            }
            NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);
            JSONObject paramJson = new JSONObject();
            paramJson.put("taxNo", taxNo);
            List<String> billTypeList = new ArrayList<>(1);
            // A blank invoiceType yields bill types "0", "1" and "2"; the customs type yields "1"
            // and the withholding type yields "2"; any other value, including "-1", yields only
            // "0".
            if (StringUtils.isBlank(invoiceType)) {
                billTypeList.add("0");
                billTypeList.add("1");
                billTypeList.add("2");
            } else {
                if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
                    billTypeList.add("1");
                } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
                    // 代扣代缴完税凭证
                    billTypeList.add("2");
                } else {
                    billTypeList.add("0");
                }
            }
            InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
            String syncType = downHisPeriod ? "10" : "9";
            // longType is reassigned for each bill type, so the existTask check matches the bill
            // type being requested; for "0" it goes back to 0 (all VAT types) unless a specific
            // type other than "-1" was given.
            for (String billTypeParam : billTypeList) {
                paramJson.put("billType", billTypeParam);
                JSONObject searchOpt = new JSONObject();
                // 0-增值税；1-海关缴款书
                if ("0".equals(billTypeParam)) {
                    longType = 0;
                    // 如果 invoiceType为空或为-1，下载所有类型，否则下载指定类型
                    if (StringUtils.isNotBlank(invoiceType) && !"-1".equals(invoiceType)) {
                        longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                        searchOpt.put("invoiceType", invoiceType);
                    }
                }
                if ("1".equals(billTypeParam)) {
                    longType = InputInvoiceTypeEnum.HGJKS.getCode();
                    searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
                }

                if ("2".equals(billTypeParam)) {
                    //如果是历史属期，不下载代扣代缴完税凭证（电子税务平台暂不支持代扣代缴完税凭证已抵扣下载
                    if ("10".equals(syncType)) {
                        logger.info("新电子税务平台暂不支持代扣代缴完税凭证已抵扣下载");
                        continue;
                    }
                    // 代扣代缴完税凭证
                    longType = InputInvoiceTypeEnum.WITHHOLDING.getCode();
                    searchOpt.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
                }
                // A matching task (same period range, type and syncType) skips this bill type, so
                // a repeated call does not file a duplicate application.
                if (existTask(taxNo, taxperiodDate, endTime, longType, syncType, true)) {
                    logger.info("rpa-已勾选或已抵扣表头下载任务，不需新建下载申请");
                    continue;
                }
                // taxPeriod may be null here when no period was given.
                searchOpt.put("deductFlag", downHisPeriod ? "2" : "1");
                searchOpt.put("deductionPurpose", "-1");
                searchOpt.put("taxPeriod", taxperiod);
                paramJson.put("searchOpt", searchOpt);
                JSONObject resultObject = newEtaxDeductService.downInvoiceHeadApply(paramJson);
                // A failed application for one bill type is only logged, and the loop moves on to
                // the next; the overall result stays success.
                if (resultObject == null || !ResultContant.isSuccess(resultObject)) {
                    logger.info("rpa-已勾选或已抵扣异步表头下载申请失败, 税号-{}, billType-{}, 返回值-{}", taxNo, billTypeParam, resultObject);
                    continue;
                }
                JSONObject logParam = new JSONObject();
                logParam.put("searchOpt", searchOpt);
                logParam.put("rpadownAsyn", paramJson.getString("rpadownAsyn"));
                logParam.put("billType", billTypeParam);
                logParam.put("taxNo", taxNo);
                // Each accepted application gets a fresh task number, and insertDownLog records it
                // together with the platform's reply.
                logParam.put("taskNo", UUID.getBatchNo(""));
                logParam.put("syncType", syncType);
                invoiceHeaderDownService.insertDownLog(logParam, resultObject);
            }
        } catch (Exception e) {
            // Any exception ends the whole loop with a FAIL result; logs already written for
            // earlier bill types are kept.
            logger.error("下载表头发票失败" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载表头发票失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_0", "imc-rim-common", new Object[0]));
        }
        return resultJson;
    }

    /**
     * 判断税号是否使用新批量下载模式下载发票
     */
    public static boolean isSyncDown(String taxNo) {
        // Reads config "rim_head_down_syn"; an empty map or an empty tax number gives false.
        Map<String, String> dowSyncMap = ImcConfigUtil.getValue("rim_head_down_syn");
        if (ObjectUtils.isEmpty(dowSyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = dowSyncMap.get("all_taxno");
        String taxNoAsync = dowSyncMap.get(taxNo);
        String batchTaxNos = dowSyncMap.get("taxnos");
        // A match is a substring test on "taxnos" (for example "91A,91B" contains "91A"), or
        // "all_taxno" equal to "1", or the tax number's own key equal to "1".
        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

}
