/*
 * Implements the deduction service contract against the tax bureau's LQ deduct service. It turns
 * the platform's camelCase JSON requests into the short-key parameters that service expects and
 * sends each one through invoke, which tags the call with an api_type code. Selection,
 * agricultural handling, statistics and recording are submitted first, and the batch serial number
 * (pclsh) comes back as batchNo. A later query with that batchNo returns success, fail and
 * in-progress items mapped back to platform fields. The current tax period (skssq) is cached per
 * tax number whenever a successful answer carries one, and period-dependent calls read that cache
 * before asking the bureau.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.LqConvertUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 乐企通道：经乐企抵扣服务(DeductApiService)访问税局。勾选、统计、农产品处理、入账均为异步：提交后返回批次流水号(pclsh)，
 * 再按流水号查询处理结果(clzt 为1时处理完成)
 */
public class LqDeductService extends DeductService {

    private static Log LOGGER = LogFactory.getLog(LqDeductService.class);

    /**
     * api_type codes for the LQ deduct service; each *_APPLY code has a matching *_QUERY code that
     * takes the pclsh returned by the apply call.
     */
    private static final String API_QUERY_TAX_PERIOD = "CXSKSSQ";
    private static final String API_CHANGE_TAX_PERIOD = "BGSKSSQ";
    private static final String API_SELECT_APPLY = "FPGXSQ";
    private static final String API_SELECT_QUERY = "CXFPGXJG";
    private static final String API_STATISTIC_CREATE = "SQTJ";
    private static final String API_STATISTIC_CANCEL = "CXTJ";
    private static final String API_STATISTIC_CONFIRM = "QRTJ";
    private static final String API_STATISTIC_QUERY = "CXTJJG";
    private static final String API_SELECTED_LIST = "CXYGXFPQD";
    private static final String API_AGRIC_APPLY = "NCPCLSQ";
    private static final String API_AGRIC_QUERY = "CXNCPCLJG";
    private static final String API_RECORDED_APPLY = "FPRZSQ";
    private static final String API_RECORDED_QUERY = "CXFPRZJG";

    /**
     * orgId is stored in the inherited field; in this class only getStatisticTable reads it.
     */
    public LqDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 按通道取得的抵扣服务(如 fpdk 勾选接口)：勾选答复 data 为 success/fail，受理后按批次流水号取回结果。
     * 乐企勾选服务(LqDeductSelectService)直接创建本类，读取受理的批次号
     */
    public static DeductService forChannel(Long orgId) {
        // The subclass differs only in gxInvoices, so callers get the batch outcome in the submit
        // answer instead of polling for it later; gxInvoicesAsyn also reaches this override
        // through virtual dispatch.
        return new LqDeductService(orgId) {
            @Override
            public JSONObject gxInvoices(JSONObject bodyJson) {
                // super.gxInvoices is selectApply, whose success answer always has a data object
                // holding batchNo and a non-null fail array, which the lines below rely on.
                JSONObject result = super.gxInvoices(bodyJson);
                if (!ResultContant.isSuccess(result)) {
                    return result;
                }
                JSONObject data = result.getJSONObject("data");
                JSONObject query = new JSONObject();
                query.put("taxNo", bodyJson.getString("taxNo"));
                query.put("billType", bodyJson.getString("billType"));
                query.put("batchNo", data.getString("batchNo"));
                // The batch is queried straight away. If every item is still in progress,
                // selectQuery returns STATUS_HANDLING instead of success, and the caller gets only
                // batchNo and the submit-time failures.
                JSONObject batch = gxInvoicesQuery(query);
                if (ResultContant.isSuccess(batch)) {
                    // success is set only here; if the batch query fails, data has no success key
                    // at all.
                    data.put("success", batch.getJSONObject("data").getJSONArray("success"));
                    // Batch-time failures are appended after the invoices the bureau rejected at
                    // submission, so both kinds appear in one fail list.
                    data.getJSONArray("fail").addAll(batch.getJSONObject("data").getJSONArray("fail"));
                }
                return result;
            }
        };
    }

    /**
     * Adds api_type to the caller's param object in place. Exceptions are logged and turned into
     * an LQ_SERVICE_ERROR result, and so is a null answer, so callers always get a non-null
     * JSONObject to test with ResultContant.isSuccess. Every answer is logged at info level.
     */
    private JSONObject invoke(String apiType, JSONObject param) {
        param.put("api_type", apiType);
        JSONObject result;
        try {
            result = LqConvertUtil.invokeService(param, LqConvertUtil.SERVICE_NAME_DEDUCT);
        } catch (Exception e) {
            LOGGER.error("乐企接口调用失败:" + apiType, e);
            result = ResultContant.createJSONObject(ErrorType.LQ_SERVICE_ERROR);
        }
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.LQ_SERVICE_ERROR);
        }
        LOGGER.info("乐企接口{}返回:{}", apiType, result);
        return result;
    }

    /**
     * billType "1" is the customs payment slip and "2" is withholding, the same mapping
     * queryPeriodInvoices uses; anything else, null included, maps to "01".
     */
    private static String getPzzl(String billType) {
        if ("1".equals(billType)) {
            return "03";
        } else if ("2".equals(billType)) {
            return "05";
        }
        return "01";
    }

    /**
     * 勾选用途转为乐企发票用途：抵扣1，退税2，不抵扣6
     */
    private static String getFpyt(String deductionPurpose) {
        // A null or unknown purpose falls through to "1", so a missing purpose is sent as
        // deduction.
        if ("3".equals(deductionPurpose)) {
            return "2";
        } else if ("2".equals(deductionPurpose)) {
            return "6";
        }
        return "1";
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // The answer goes through cacheTaxperiod, so a successful query also refreshes the cached
        // period; a failure is returned unchanged.
        return cacheTaxperiod(taxNo, invoke(API_QUERY_TAX_PERIOD, param));
    }

    @Override
    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = bodyJson.getString("taxPeriod");
        if (StringUtils.isBlank(taxPeriod)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("变更后的所属期不能为空", "LqDeductService_0", "imc-rim-common"));
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // Dashes are removed from the requested period, so yyyy-MM is sent as yyyyMM; zt is copied
        // from status and is null when status is absent.
        param.put("skssq", taxPeriod.replace("-", ""));
        param.put("zt", bodyJson.getString("status"));
        return cacheTaxperiod(taxNo, invoke(API_CHANGE_TAX_PERIOD, param));
    }

    /**
     * 税局返回的当前所属期写入缓存
     */
    private static JSONObject cacheTaxperiod(String taxNo, JSONObject result) {
        // The cache is written only for a successful answer whose data has a non-empty skssq; any
        // other answer leaves the cached period as it was.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (data != null && StringUtils.isNotEmpty(data.getString("skssq"))) {
                DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
            }
        }
        return result;
    }

    /**
     * 按属期查询已勾选的发票(发票、海关缴款书、代扣代缴)
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        // The period is resolved in this order: searchOpt.taxPeriod, then the cached skssq, then a
        // live query to the bureau, which also fills the cache.
        String taxPeriod = searchOpt == null ? null : searchOpt.getString("taxPeriod");
        if (StringUtils.isBlank(taxPeriod)) {
            taxPeriod = DeductionConstant.getSkssq(taxNo);
        }
        if (StringUtils.isBlank(taxPeriod)) {
            JSONObject taxPeriodResult = queryTaxperiod(taxNo);
            if (!ResultContant.isSuccess(taxPeriodResult)) {
                return taxPeriodResult;
            }
            taxPeriod = taxPeriodResult.getJSONObject("data").getString("skssq");
        }
        String invoiceType = searchOpt == null ? null : searchOpt.getString("invoiceType");
        // skssq can hold several periods separated by ";". Only the first is used, with dashes
        // removed, so "A-1;B-2" is sent as "A1".
        return queryPeriodInvoices(taxNo, taxPeriod.split(";")[0].replace("-", ""), invoiceType);
    }

    /**
     * 当前属期已勾选(抵扣或不抵扣)的发票
     */
    public JSONObject quereyCurrDeductInvoices(String taxNo) {
        // This always asks the bureau rather than reading the cache, and the answer refreshes the
        // cache on the way.
        JSONObject taxPeriodResult = queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(taxPeriodResult)) {
            return taxPeriodResult;
        }
        String taxPeriod = taxPeriodResult.getJSONObject("data").getString("skssq");
        return queryPeriodInvoices(taxNo, taxPeriod.split(";")[0].replace("-", ""), null);
    }

    /**
     * With an awsInvoiceType only that type is listed; otherwise three lists are requested in
     * turn: ordinary invoices (0L), customs payment slips and withholding vouchers. Each type is
     * one CXYGXFPQD call, and the first failing call is returned at once, discarding lists already
     * collected.
     */
    private JSONObject queryPeriodInvoices(String taxNo, String taxPeriod, String awsInvoiceType) {
        Long[] invoiceTypes;
        if (StringUtils.isNotEmpty(awsInvoiceType)) {
            invoiceTypes = new Long[]{InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType)};
        } else {
            invoiceTypes = new Long[]{0L, InputInvoiceTypeEnum.HGJKS.getCode(), InputInvoiceTypeEnum.WITHHOLDING.getCode()};
        }
        JSONArray invoices = new JSONArray();
        JSONObject result = null;
        for (Long invoiceType : invoiceTypes) {
            // billType is derived from the type so getPzzl picks the matching pzzl; ordinary
            // invoices keep "0" and get "01".
            String billType = "0";
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                billType = "1";
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                billType = "2";
            }
            JSONObject param = new JSONObject();
            param.put("nsrsbh", taxNo);
            param.put("skssq", taxPeriod);
            param.put("pzzl", getPzzl(billType));
            result = invoke(API_SELECTED_LIST, param);
            if (!ResultContant.isSuccess(result)) {
                return result;
            }
            // LqConvertUtil picks the list for this type out of the answer's data.
            JSONArray items = LqConvertUtil.getPeriodInvoices(invoiceType, result.getJSONObject("data"));
            JSONArray periodInvoices = convertPeriodInvoice(items, invoiceType);
            // When a type was requested and it maps to the ordinary list, items whose converted
            // invoiceType differs from the requested one are removed; the customs and withholding
            // lists are not filtered.
            if (StringUtils.isNotEmpty(awsInvoiceType) && "0".equals(billType)) {
                periodInvoices.removeIf(s -> !awsInvoiceType.equals(((JSONObject) s).getString("invoiceType")));
            }
            invoices.addAll(periodInvoices);
        }
        // The invoice array becomes data, and taxPeriod echoes the period as sent, without dashes.
        JSONObject queryResult = ResultContant.createSuccessJSONObject(invoices);
        queryResult.put("taxPeriod", taxPeriod);
        return queryResult;
    }

    /**
     * 乐企发票清单转为发票，带上金额、税额和有效抵扣税额(je、se、yxdkse)
     */
    public static JSONArray convertPeriodInvoice(JSONArray items, Long invoiceType) {
        // Converted invoices are paired with source items by index, so this depends on
        // LqConvertUtil.convertPeriodInvoice keeping the input order. je, se and yxdkse are copied
        // as raw values without conversion.
        JSONArray invoices = LqConvertUtil.convertPeriodInvoice(items, invoiceType);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject invoice = invoices.getJSONObject(i);
            invoice.put("invoiceAmount", item.get("je"));
            invoice.put("totalTaxAmount", item.get("se"));
            invoice.put("effectiveTaxAmount", item.get("yxdkse"));
        }
        return invoices;
    }

    /**
     * 乐企不提供统计表查询，按属期申报状态和已勾选的发票统计
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // The statistics are built locally from the tax number and the org passed to the
        // constructor, not fetched from the bureau.
        return DeductStatisticsService.getLqStatisticsInfo(taxNo, orgId);
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        // Create, cancel and confirm share statisticApply and differ only in the api code sent.
        return statisticApply(API_STATISTIC_CREATE, bodyJson);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        return statisticApply(API_STATISTIC_CANCEL, bodyJson);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        return statisticApply(API_STATISTIC_CONFIRM, paramJson);
    }

    private JSONObject statisticApply(String apiType, JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // Unlike queryInvoices, the period cannot be given by the caller; it comes from the cache,
        // or from a live query when the cache is blank.
        String skssq = DeductionConstant.getSkssq(taxNo);
        if (StringUtils.isBlank(skssq)) {
            JSONObject taxPeriodResult = queryTaxperiod(taxNo);
            if (!ResultContant.isSuccess(taxPeriodResult)) {
                return taxPeriodResult;
            }
            skssq = taxPeriodResult.getJSONObject("data").getString("skssq");
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // Only the first ";" segment is sent, as stored, without removing dashes.
        param.put("skssq", skssq.split(";")[0]);
        JSONObject result = invoke(apiType, param);
        // Failed answers also pass through toBatchResult; when they carry no data the batch number
        // is null.
        return toBatchResult(result);
    }

    /**
     * 异步受理的答复：data.pclsh 作为批次号，与任务号一起返回
     */
    private JSONObject toBatchResult(JSONObject result) {
        JSONObject data = result.getJSONObject("data");
        // A missing data object yields a null batch number rather than an exception.
        return DeductionUtils.setBatchNo2Result(result, "1", data == null ? null : data.getString("pclsh"));
    }

    /**
     * 统计表生成/撤销结果：处理完成时返回按新状态计算的统计表
     */
    @Override
    public JSONObject queryStatisticTable(JSONObject paramJson) {
        // queryStatisticResult validates taxNo and batchNo and normalises data to isFinish,
        // batchNo, zt, skssq and operateTime.
        JSONObject result = queryStatisticResult(paramJson);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        if (!data.getBooleanValue("isFinish")) {
            return result;
        }
        // Once the batch is finished, the answer is replaced by a freshly computed statistic table
        // flagged isFinish with the batchNo. If that computation fails, its error is returned even
        // though the batch itself finished.
        JSONObject statistic = getStatisticTable(paramJson);
        if (!ResultContant.isSuccess(statistic)) {
            return statistic;
        }
        JSONObject statisticData = statistic.getJSONObject("data");
        statisticData.put("isFinish", Boolean.TRUE);
        statisticData.put("batchNo", data.getString("batchNo"));
        return statistic;
    }

    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject paramJson) {
        // For confirmation only the batch status is returned; no statistic table is recomputed.
        return queryStatisticResult(paramJson);
    }

    private JSONObject queryStatisticResult(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(taxNo) || StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("pclsh", batchNo);
        JSONObject result = invoke(API_STATISTIC_QUERY, param);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject lqData = result.getJSONObject("data");
        JSONObject data = new JSONObject();
        // The batch counts as finished only when clzt equals "1"; a missing data object counts as
        // unfinished.
        boolean finish = lqData != null && "1".equals(lqData.getString("clzt"));
        data.put("isFinish", finish);
        data.put("batchNo", batchNo);
        if (lqData != null) {
            data.put("zt", lqData.getString("zt"));
            data.put("skssq", lqData.getString("skssq"));
            data.put("operateTime", lqData.getString("czsj"));
            // A period reported by the statistics batch replaces the cached skssq for this tax
            // number.
            if (StringUtils.isNotEmpty(lqData.getString("skssq"))) {
                DeductionConstant.cacheSkssq(taxNo, lqData.getString("skssq"));
            }
        }
        // The original data is replaced by the normalised object, so other keys from the LQ answer
        // are not passed on.
        result.put("data", data);
        return result;
    }

    /**
     * 提交勾选，返回批次号和税局当场拒绝的发票
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        // Selection and agricultural handling share selectApply and selectQuery and differ only in
        // the api codes.
        return selectApply(API_SELECT_APPLY, bodyJson);
    }

    @Override
    public JSONObject gxInvoicesAsyn(JSONObject paramJson) {
        // Both paths are asynchronous on the LQ side, so this just submits. In the forChannel
        // variant this call reaches the overridden gxInvoices and so also queries the batch.
        return gxInvoices(paramJson);
    }

    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        return selectQuery(API_SELECT_QUERY, bodyJson);
    }

    @Override
    public JSONObject agricInvoiceHandle(JSONObject param) {
        return selectApply(API_AGRIC_APPLY, param);
    }

    @Override
    public JSONObject agricInvoiceHandleQuery(JSONObject paramJson) {
        return selectQuery(API_AGRIC_QUERY, paramJson);
    }

    /**
     * Requires taxNo and a non-empty invoices array. gxbz comes from the left of the pair for
     * deductibleMode, fpyt from the right via getFpyt, and clfs is the raw deductibleMode.
     */
    private JSONObject selectApply(String apiType, JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR);
        }
        String deductibleMode = bodyJson.getString("deductibleMode");
        Pair<String, String> purposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String billType = bodyJson.getString("billType");
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("pzzl", getPzzl(billType));
        param.put("gxbz", purposePair.getLeft());
        param.put("fpyt", getFpyt(purposePair.getRight()));
        param.put("clfs", deductibleMode);
        JSONArray fpxx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject item = new JSONObject();
            // Every invoice carries the common fields; amounts are passed as whatever values the
            // request holds.
            item.put("fplx", InputInvoiceTypeEnum.getLqInvoiceType(invoice.getString("invoiceType")));
            item.put("fpdm", invoice.getString("invoiceCode"));
            item.put("fphm", invoice.getString("invoiceNo"));
            item.put("sdphm", invoice.getString("etaxInvoiceNo"));
            item.put("kprq", invoice.getString("invoiceDate"));
            item.put("je", invoice.get("invoiceAmount"));
            item.put("se", invoice.get("totalTaxAmount"));
            item.put("yxdkse", invoice.get("effectiveTaxAmount"));
            item.put("xfsbh", invoice.getString("salerTaxNo"));
            // Customs slips add hgjkshm, and withholding vouchers add the voucher number and the
            // withholding agent's ID. Ordinary invoices add neither.
            if ("1".equals(billType)) {
                item.put("hgjkshm", invoice.getString("customDeclarationNo"));
            } else if ("2".equals(billType)) {
                item.put("dkdjwspzh", invoice.getString("voucherNo"));
                item.put("kjywrsbh", invoice.getString("withholdingAgentIDNum"));
            }
            // A reason is attached only when the purpose is "2", which getFpyt sends as fpyt "6".
            // Reason "5" also needs an explanation, which falls back to the localized text "其他"
            // when notDeductibleText is empty.
            if ("2".equals(purposePair.getRight())) {
                String notDeductibleType = invoice.getString("notDeductibleType");
                item.put("bdkyy", notDeductibleType);
                if ("5".equals(notDeductibleType)) {
                    String text = invoice.getString("notDeductibleText");
                    item.put("bdkyysm", StringUtils.isNotEmpty(text) ? text
                            : ResManager.loadKDString("其他", "LqDeductService_100", "imc-rim-common"));
                }
            }
            // Agricultural partial amounts are sent for every item and are null when the invoice
            // lacks them.
            item.put("nczfpbfje", invoice.get("agricPartialAmount"));
            item.put("nczfpbfse", invoice.get("agricPartialTaxAmount"));
            fpxx.add(item);
        }
        param.put("fpxx", fpxx);
        JSONObject result = invoke(apiType, param);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject lqData = result.getJSONObject("data");
        JSONObject data = new JSONObject();
        // The answer's data is rebuilt as batchNo plus fail, where fail lists the invoices
        // rejected at submission (sbmx). A null data object gives a null batchNo and an empty fail
        // array.
        data.put("batchNo", lqData == null ? null : lqData.getString("pclsh"));
        data.put("fail", convertResultItems(lqData == null ? null : lqData.getJSONArray("sbmx"), billType, false));
        result.put("data", data);
        return result;
    }

    /**
     * 查询批次的处理结果：cgmx 成功、sbmx 失败、clzmx 处理中；全部处理中时返回处理中的错误码
     */
    private JSONObject selectQuery(String apiType, JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        String batchNo = bodyJson.getString("batchNo");
        // Both the tax number and the batch number are required; billType only decides how item
        // numbers are read back.
        if (StringUtils.isBlank(taxNo) || StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String billType = bodyJson.getString("billType");
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("pclsh", batchNo);
        JSONObject result = invoke(apiType, param);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject lqData = result.getJSONObject("data");
        // A success answer without data is passed through unchanged, with no success, fail or
        // handling arrays.
        if (lqData == null) {
            return result;
        }
        JSONArray success = convertResultItems(lqData.getJSONArray("cgmx"), billType, true);
        JSONArray fail = convertResultItems(lqData.getJSONArray("sbmx"), billType, false);
        JSONArray handling = convertResultItems(lqData.getJSONArray("clzmx"), billType, false);
        // STATUS_HANDLING is returned only when nothing has succeeded or failed yet and something
        // is still in progress. When all three lists are empty, the answer is a success with empty
        // arrays.
        if (success.isEmpty() && fail.isEmpty() && !handling.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING);
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        data.put("handling", handling);
        data.put("taxPeriod", lqData.getString("skssq"));
        result.put("data", data);
        return result;
    }

    /**
     * Returns an empty array, never null, for a null or empty list, so callers can call isEmpty
     * and addAll directly.
     */
    private JSONArray convertResultItems(JSONArray items, String billType, boolean success) {
        JSONArray invoices = new JSONArray();
        if (CollectionUtils.isEmpty(items)) {
            return invoices;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject invoice = new JSONObject();
            String invoiceNo = item.getString("fphm");
            String invoiceCode = item.getString("fpdm");
            // For customs slips the number comes from hgjkshm and is also kept as
            // customDeclarationNo. For withholding the number is the voucher number and the code
            // is the withholding agent's ID.
            if ("1".equals(billType)) {
                invoiceNo = item.getString("hgjkshm");
                invoice.put("customDeclarationNo", invoiceNo);
            } else if ("2".equals(billType)) {
                invoiceNo = item.getString("dkdjwspzh");
                invoiceCode = item.getString("kjywrsbh");
            }
            // When the chosen number is empty, sdphm is used, the same value stored as
            // etaxInvoiceNo.
            if (StringUtils.isEmpty(invoiceNo)) {
                invoiceNo = item.getString("sdphm");
            }
            // A missing code becomes "" so code-plus-number matching downstream does not see null.
            invoice.put("invoiceCode", invoiceCode == null ? "" : invoiceCode);
            invoice.put("invoiceNo", invoiceNo);
            invoice.put("etaxInvoiceNo", item.getString("sdphm"));
            invoice.put("invoiceDate", item.getString("kprq"));
            invoice.put("taxPeriod", item.getString("skssq"));
            invoice.put("selectDate", item.getString("gxsj"));
            // 入账日期，读取方按 yyyyMMdd 解析
            invoice.put("lqTaxRecordedTime", StringUtils.replace(item.getString("rzrq"), "-", ""));
            invoice.put("effectiveTaxAmount", item.get("yxdkse"));
            invoice.put("agricPartialAmount", item.get("nczfpbfje"));
            invoice.put("agricPartialTaxAmount", item.get("nczfpbfse"));
            String fpyt = item.getString("fpyt");
            // deductionPurpose is set only when the item carries fpyt, so entries without it leave
            // the key absent.
            if (StringUtils.isNotEmpty(fpyt)) {
                invoice.put("deductionPurpose", LqConvertUtil.getDeductionPurpose(fpyt));
            }
            // Success items get selectResult "1" and a localized success text. Failed and
            // in-progress items use gxjg, or "34" when gxjg is empty, and take their description
            // from sbyy.
            invoice.put("selectResult", success ? "1" : (StringUtils.isNotEmpty(item.getString("gxjg"))
                    ? item.getString("gxjg") : "34"));
            invoice.put("description", success ? ResManager.loadKDString("成功", "LqDeductService_1", "imc-rim-common")
                    : item.getString("sbyy"));
            invoices.add(invoice);
        }
        return invoices;
    }

    /**
     * 发票入账提交
     */
    @Override
    public JSONObject recordedCommit(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR);
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // operateType and nextEntryMarkStatus are sent at request level; nextEntryMarkStatus is
        // repeated on each item through createRecordedInvoiceParam.
        param.put("czlx", paramJson.getString("operateType"));
        param.put("rzzt", paramJson.getString("nextEntryMarkStatus"));
        JSONArray rzxx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            rzxx.add(createRecordedInvoiceParam(invoices.getJSONObject(i)));
        }
        param.put("rzxx", rzxx);
        // The submission answer is reduced to a batch result; the outcome is read later through
        // queryRecordedCommitResult with that batchNo.
        return toBatchResult(invoke(API_RECORDED_APPLY, param));
    }

    @Override
    public JSONObject queryRecordedCommitResult(JSONObject param) {
        String batchNo = param.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // The recording outcome reuses selectQuery, which also checks taxNo and reads rzrq into
        // lqTaxRecordedTime without dashes.
        return selectQuery(API_RECORDED_QUERY, param);
    }

    /**
     * 入账参数校验：只支持增值税发票，需有入账用途，入账日期不能早于开票日期
     */
    @Override
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        String invoiceNo = param.getString("invoiceNo");
        // codeGroup identifies the invoice in every error message below.
        String codeGroup = kd.imc.rim.common.utils.CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);
        String awsInvoiceType = param.getString("invoiceType");
        // A missing invoiceType is treated as "0" before the VAT-type check. The checks run in
        // order and the first one that fails is returned, always with code "0202".
        if (!InputInvoiceTypeEnum.isVatType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(
                StringUtils.isNotEmpty(awsInvoiceType) ? awsInvoiceType : "0"))) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票：%1$s，该发票类型不支持入账操作，当前只支持增值税发票入账", "LqDeductService_2", "imc-rim-common"), codeGroup));
        }
        if ("1".equals(param.getString("dateRegError"))) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票：%1$s，日期格式错误", "LqDeductService_3", "imc-rim-common"), codeGroup));
        }
        if ("11".equals(param.getString("preTaxRecordedStatus"))) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票：%1$s，入账处理中的发票不能发起入账申请", "LqDeductService_4", "imc-rim-common"), codeGroup));
        }
        if (StringUtils.isBlank(param.getString("nextEntryMarkStatus"))) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票：%1$s，税局入账用途不能为空", "LqDeductService_5", "imc-rim-common"), codeGroup));
        }
        String taxRecordedTime = param.getString("taxRecordedTime");
        String invoiceDate = param.getString("invoiceDate");
        // Both values are cut to their first ten characters and compared as strings, so the date
        // part of yyyy-MM-dd HH:mm:ss is compared with yyyy-MM-dd. This only orders correctly when
        // both use the same layout; equal dates pass, and a blank value skips the check.
        if (StringUtils.isNotBlank(taxRecordedTime) && StringUtils.isNotBlank(invoiceDate)
                && taxRecordedTime.substring(0, Math.min(10, taxRecordedTime.length()))
                .compareTo(invoiceDate.substring(0, Math.min(10, invoiceDate.length()))) < 0) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票：%1$s，发票的入账时间小于开票日期", "LqDeductService_6", "imc-rim-common"), codeGroup));
        }
        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        JSONObject item = new JSONObject();
        // Unlike selectApply, amounts go in as strings and no effective tax amount is sent; rzrq
        // is the recorded time exactly as given.
        item.put("fplx", InputInvoiceTypeEnum.getLqInvoiceType(param.getString("invoiceType")));
        item.put("fpdm", param.getString("invoiceCode"));
        item.put("fphm", param.getString("invoiceNo"));
        item.put("sdphm", param.getString("etaxInvoiceNo"));
        item.put("kprq", param.getString("invoiceDate"));
        item.put("je", param.getString("invoiceAmount"));
        item.put("se", param.getString("totalTaxAmount"));
        item.put("xfsbh", param.getString("salerTaxNo"));
        item.put("rzrq", param.getString("taxRecordedTime"));
        item.put("rzzt", param.getString("nextEntryMarkStatus"));
        return item;
    }
}
