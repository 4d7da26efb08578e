/*
 * Implements the channel-3 deduct service by building request maps with the platform's short field
 * names. Each request is sent through one post helper, and replies are converted back into this
 * system's JSON shapes. Tax period queries and statistic table operations go through post
 * directly, and invoice queries are delegated to AisinoInOutInvoiceDownServiceImpl. Selection
 * converts each invoice to a platform item and maps the success and fail lists back. The
 * organisation given to the constructor is used on every call to the platform.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.download.impl.AisinoInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 航信通道：经航信(爱信诺)接口(AisinoService，地址取自配置 rim_deduction 的 aisino_url)访问税局。
 * 统计表操作和勾选由平台当场处理：统计表操作返回统计表和批次号，按批次查询结果时重新查询统计表；勾选逐张返回 success/fail
 */
public class AisinoDeductService extends DeductService {

    public AisinoDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 调用航信接口，答复带当前属期(skssq)时写入缓存
     */
    private JSONObject post(String method, String taxNo, Map<String, Object> content) {
        // A null reply from the platform is reported as a timeout error object, so callers never
        // receive null from this helper.
        JSONObject result = AisinoService.newInstance().postAppJson(method, orgId, taxNo, content);
        if (result == null) {
            return ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT);
        }
        // Only successful replies whose data carries a non-empty skssq update the cached period
        // for the tax number. Failed replies pass through unchanged.
        JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        if (data != null && StringUtils.isNotEmpty(data.getString("skssq"))) {
            DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
        }
        return result;
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        return post("jx.taxPeriodQuery", taxNo, new LinkedHashMap<>());
    }

    /**
     * 按属期、发票类型、开票日期查询发票
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        if (searchOpt == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // An empty invoiceType sends an empty fplx. Otherwise the type is mapped first to the
        // internal invoice type and then to the platform's type code.
        String awsType = searchOpt.getString("invoiceType");
        Map<String, Object> postMap = new LinkedHashMap<>(8);
        postMap.put("nsrsbh", taxNo);
        postMap.put("skssq", searchOpt.getString("taxPeriod"));
        postMap.put("fplx", StringUtils.isEmpty(awsType) ? ""
                : HolytaxInvoiceTypeEnum.getHolytaxType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType)));
        postMap.put("kprqq", searchOpt.getString("startTime"));
        postMap.put("kprqz", searchOpt.getString("endTime"));
        return AisinoInOutInvoiceDownServiceImpl.query(orgId, taxNo, postMap);
    }

    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        return statistic("jx.statisticQuery", bodyJson);
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        return statistic("jx.statisticCreate", bodyJson);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        return statistic("jx.statisticCancel", bodyJson);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        return statistic("jx.statisticConfirm", paramJson);
    }

    /**
     * 确认由平台当场处理，结果查询时按批次的勾选日志重新查询所确认属期的统计表
     */
    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject paramJson) {
        // The batch's select log supplies the period to re-query. When no log exists for the batch
        // number, taxPeriod is set to null.
        DynamicObject selectLog = QueryServiceHelper.queryOne("rim_select_log", "tax_period",
                new QFilter("batch_no", "=", paramJson.getString("batchNo")).toArray());
        // paramJson is modified in place before it is handed to queryStatisticTable of the base
        // class.
        paramJson.put("taxPeriod", selectLog == null ? null : DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM"));
        return queryStatisticTable(paramJson);
    }

    private JSONObject statistic(String method, JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // All four statistic operations send only the period, taken from taxPeriod. The reply is
        // then given a batch number built from the tax number together with the caller's
        // asyncFlag.
        Map<String, Object> content = new LinkedHashMap<>(2);
        content.put("skssq", bodyJson.getString("taxPeriod"));
        return DeductionUtils.setBatchNo2Result(post(method, taxNo, content), bodyJson.getString("asyncFlag"),
                UUID.getBatchNoByTaxNo(taxNo));
    }

    /**
     * 勾选或撤销勾选，平台逐张返回成功(cgmx)和失败(sbmx)的发票
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR);
        }
        // The left side of the pair fills the select flag gxbz and the right side the purpose yt,
        // both from deductibleMode.
        Pair<String, String> purposePair = DeductionConstant.getDeductionPurpose(bodyJson.getString("deductibleMode"));
        JSONArray fpxx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("fpdm", invoice.getString("invoiceCode"));
            item.put("fphm", invoice.getString("invoiceNo"));
            item.put("kprq", invoice.getString("invoiceDate"));
            item.put("yxse", invoice.get("effectiveTaxAmount"));
            item.put("bdkyy", invoice.getString("notDeductibleType"));
            fpxx.add(item);
        }
        Map<String, Object> content = new LinkedHashMap<>(4);
        content.put("gxbz", purposePair.getLeft());
        content.put("yt", purposePair.getRight());
        content.put("fpxx", fpxx);
        JSONObject result = post("jx.invoiceSelect", taxNo, content);
        // The reply data is rebuilt only on success with a data object. Failures or replies
        // without data are returned exactly as the platform sent them.
        JSONObject aisinoData = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        if (aisinoData != null) {
            JSONObject data = new JSONObject();
            data.put("success", convertSelectItems(aisinoData.getJSONArray("cgmx")));
            data.put("fail", convertSelectItems(aisinoData.getJSONArray("sbmx")));
            data.put("taxPeriod", aisinoData.getString("skssq"));
            result.put("data", data);
        }
        return result;
    }

    /**
     * A null list yields an empty array, so both success and fail are always present in a rebuilt
     * reply.
     */
    private static JSONArray convertSelectItems(JSONArray items) {
        JSONArray invoices = new JSONArray();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject invoice = new JSONObject();
            // A missing invoice code becomes an empty string, while the other fields are copied as
            // they are, including nulls.
            invoice.put("invoiceCode", item.getString("fpdm") == null ? "" : item.getString("fpdm"));
            invoice.put("invoiceNo", item.getString("fphm"));
            invoice.put("invoiceDate", item.getString("kprq"));
            invoice.put("taxPeriod", item.getString("skssq"));
            invoice.put("selectDate", item.getString("gxrq"));
            invoice.put("effectiveTaxAmount", item.get("yxse"));
            invoice.put("deductionPurpose", item.getString("yt"));
            invoice.put("selectResult", item.getString("jg"));
            invoice.put("description", item.getString("ms"));
            invoices.add(invoice);
        }
        return invoices;
    }
}
