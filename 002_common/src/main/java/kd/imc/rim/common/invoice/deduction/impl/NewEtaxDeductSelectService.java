/*
 * Checks a batch of items picked for deduction and submits it, either through the parent class's
 * synchronous flow or as one asynchronous batch through the deduct service. The sync mode comes
 * from the request or, when absent, from isSyncDown(taxNo), and is written back into paramJson. On
 * the async path each item is checked against a required-field set chosen by billType and, for
 * not-deductible modes, against its reason code. Only items that pass are sent to gxInvoicesAsyn.
 * On success the batch number and account are recorded and the items are marked as being selected;
 * queryAsyncSelectResult later polls those batch numbers through NewEtaxAsyncDeductSelectService.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class NewEtaxDeductSelectService extends DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxDeductSelectService.class);

    /**
     * Fallback batch size, used when the "newtax_select_size" config gives no usable value.
     */
    private static final int DEFAULT_SIZE = 500;
    /**
     * Required fields per kind of item: this set applies to billType other than "1" or "2",
     * CUSTOM_FILEDS to "1" and WITHHOLDING_FILEDS to "2"; an item missing any listed field is
     * rejected before submission.
     */
    private static Set<String> INVOICE_FILEDS = Sets.newHashSet("invoiceType", "invoiceDate", "invoiceAmount", "effectiveTaxAmount","totalTaxAmount");
    private static Set<String> CUSTOM_FILEDS = Sets.newHashSet("customDeclarationNo", "invoiceDate","effectiveTaxAmount","totalTaxAmount");
    private static Set<String> WITHHOLDING_FILEDS = Sets.newHashSet("voucherNo", "invoiceDate", "invoiceAmount", "effectiveTaxAmount","totalTaxAmount","withholdingAgentIDNum","buyerTaxNo");
    /**
     * Accepted notDeductibleType codes when deductibleMode is "4" or "-4".
     */
    private static Set<String> NOT_DEDUCTIBLE_TYPE = Sets.newHashSet("1", "2", "3", "4", "5");

    public NewEtaxDeductSelectService() {
        // 每批勾选数量，取配置值，未配置或非法时默认500
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "newtax_select_size");
        // A configured 0 or negative value also falls back, so -10 gives a batch size of 500.
        if(size <= 0){
            size = DEFAULT_SIZE;
        }
        this.selectSize = size;
    }

    /**
     * Each call builds a new NewEtaxDeductService bound to the given org.
     */
    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new NewEtaxDeductService(orgId);
    }

    @Override
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        // 是否同步勾选，未传时根据税号判断，1：同步；0：异步
        String taxNo = paramJson.getString("taxNo");

        // Writing the decided value back keeps it in paramJson, so the parent flow and the service
        // see the same mode.
        String rpaSelectSyn = paramJson.getString("rpa_select_syn");
        if(StringUtils.isBlank(rpaSelectSyn)){
            rpaSelectSyn = isSyncDown(taxNo) ? "1" : "0";
            paramJson.put("rpa_select_syn", rpaSelectSyn);
        }
        LOGGER.info("rpa同步异步勾选标识--rpa_select_syn， {}", rpaSelectSyn);
        // Only "1" goes synchronous; "0" and any other value take the async path below.
        if ("1".equals(rpaSelectSyn)) {
            return super.selectedResult(service, paramJson);
        }

        // Counts and sync "0" are set up front, so every early return still carries these keys.
        Map<String, Object> result = new HashMap<>(1);
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("sync", "0");

        String billType = paramJson.getString("billType");
        if (StringUtils.isBlank(paramJson)) {
            failNum = !CollectionUtils.isEmpty(paramJson.getJSONArray("invoices")) ? paramJson.getJSONArray("invoices").size() : 0;
            message.append(ErrorType.PARAM_NULL.getName()).append(ViewUtil.LINE_SEPARATOR);
            result.put("errcode", ErrorType.PARAM_NULL.getCode());
            result.put("message", message.toString());
            return result;
        }
        // An empty or missing invoices array returns PARAM_ERROR with failNum 0.
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            message.append(ErrorType.PARAM_ERROR.getName()).append(ViewUtil.LINE_SEPARATOR);
            result.put("errcode", ErrorType.PARAM_ERROR.getCode());
            result.put("message", message.toString());
            return result;
        }
        // With no tax number nothing can be submitted, so every submitted item counts as failed.
        if (StringUtils.isBlank(taxNo)) {
            failNum = !CollectionUtils.isEmpty(paramJson.getJSONArray("invoices")) ? paramJson.getJSONArray("invoices").size() : 0;
            message.append(ErrorType.TAX_NO_NULL.getName()).append(ViewUtil.LINE_SEPARATOR);
            result.put("errcode", ErrorType.TAX_NO_NULL.getCode());
            result.put("message", message.toString());
            result.put("failNum", failNum);
            return result;
        }
        // deductibleMode drives the not-deductible reason check and, for withholding vouchers, the
        // deduction purpose.
        String deductibleMode = paramJson.getString("deductibleMode");
        // Collects only the items that pass every check; these alone are submitted.
        List<JSONObject> invoiceOriginList = new ArrayList<>(1);
        // 全电勾选加参数判空
        if ("1".equals(billType)) {
            for (int i = 0; i < invoices.size(); ++i) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                String customDeclarationNo = jsonObject.getString("customDeclarationNo");
                // A missing field records a message with the declaration number, counts the item
                // as failed and skips the reason check.
                if(checkHaveNullRpa(CUSTOM_FILEDS, jsonObject)){
                    message.append(String.format(
                            ResManager.loadKDString("发票%1$s 勾选所需字段不完整，" + "请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。",
                                    "NewEtaxDeductSelectService_1", "imc-rim-common", new Object[0]),
                            customDeclarationNo)).append(ViewUtil.LINE_SEPARATOR);
                    ++failNum;
                    continue;
                }

                if(checkNotDeductReason(deductibleMode, jsonObject, message, failNum, customDeclarationNo)){
                    invoiceOriginList.add(jsonObject);
                } else {
                    ++failNum;
                }

            }
        }else if ("2".equals(billType)) {
            //代扣代缴
            for (int i = 0; i < invoices.size(); ++i) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                String voucherNo = jsonObject.getString("voucherNo");
                // The purpose is worked out from deductibleMode for each voucher; a right-hand
                // value of "3" rejects the voucher before its fields are checked.
                Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
                String deductionPurpose = deductionPurposePair.getRight();
                if("3".equals(deductionPurpose)){
                    message.append(String.format(
                            ResManager.loadKDString("发票%1$s 代扣代缴完税凭证不支持退税勾选",
                                    "NewEtaxDeductSelectService_5", "imc-rim-common", new Object[0]),
                            voucherNo)).append(ViewUtil.LINE_SEPARATOR);
                    ++failNum;
                    continue;
                }
                if(checkHaveNullRpa(WITHHOLDING_FILEDS, jsonObject)){
                    message.append(String.format(
                            ResManager.loadKDString("发票%1$s 勾选所需字段不完整，" + "请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。",
                                    "NewEtaxDeductSelectService_1", "imc-rim-common", new Object[0]),
                            voucherNo)).append(ViewUtil.LINE_SEPARATOR);
                    ++failNum;
                    continue;
                }

                if(checkNotDeductReason(deductibleMode, jsonObject, message, failNum, voucherNo)){
                    invoiceOriginList.add(jsonObject);
                } else {
                    ++failNum;
                }
            }
        }else{
            for (int i = 0; i < invoices.size(); ++i) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                // Messages name ordinary invoices by their grouped code and number.
                String invoiceCode = jsonObject.getString("invoiceCode");
                String invoiceNo = jsonObject.getString("invoiceNo");
                if(checkHaveNullRpa(INVOICE_FILEDS, jsonObject)){
                    message.append(String.format(
                            ResManager.loadKDString("发票%1$s 勾选所需字段不完整，" + "请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。",
                                    "NewEtaxDeductSelectService_1", "imc-rim-common", new Object[0]), CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))).append(ViewUtil.LINE_SEPARATOR);
                    ++failNum;
                    continue;
                }

                if(checkNotDeductReason(deductibleMode, jsonObject, message, failNum, CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))){
                    invoiceOriginList.add(jsonObject);
                } else {
                    ++failNum;
                }
            }
        }

        // If no item passed, the call returns PARAM_ERROR with the gathered messages and never
        // reaches the service.
        if(CollectionUtils.isEmpty(invoiceOriginList)){
            result.put("errcode", ErrorType.PARAM_ERROR.getCode());
            result.put("message", message.toString());
            result.put("failNum", failNum);
            return result;
        }
        // The request is rewritten to carry only the validated items and is flagged async before
        // submission.
        paramJson.put("invoices", invoiceOriginList);
        paramJson.put("asyncFlag", "1");
        JSONObject gxInvoicesRtn = service.gxInvoicesAsyn(paramJson);
        if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {
            // Each submitted serialNo is mapped to status "5"; items sharing a serialNo collapse
            // into one map entry.
            Map<String, String> serialNoStatusMap = new HashMap<>(8);
            for(int i=0; i< invoiceOriginList.size(); i++) {
                serialNoStatusMap.put(invoiceOriginList.get(i).getString("serialNo"), "5");
            }

            // 成功，记录批次号
            JSONObject data = gxInvoicesRtn.getJSONObject("data");
            // The batch number is returned to the caller and also stored with the account record,
            // so the result can later be polled by batch.
            result.put("batchNo", data.getString("batchNo"));

            // 成功条数
            successNum = invoiceOriginList.size();
            // 勾选的账号
            CommonUtils.copyData(paramJson, gxInvoicesRtn, "account");
            // The account is copied from the service reply first so that insertSelectAccount finds
            // it in paramJson; the record is written with handling status.
            insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), data.getString("batchNo"), "2", "3");
            updateInvoiceSelecting(serialNoStatusMap);
        } else {
            // A failed submission counts every validated item as failed; items that failed
            // validation earlier stay included in this count.
            failNum += invoiceOriginList.size();
            setFailMessage(paramJson, String.format(ResManager.loadKDString("勾选失败:%s", "LqDeductSelectService_0",
                    "imc-rim-common", new Object[0]), gxInvoicesRtn.getString("description")), message);
        }
        // The error code returned is the service's own, not one set by this method.
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("message", message.toString());
        result.put("failNum", failNum);
        result.put("successNum", successNum);
        return result;
    }

    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        // A null or empty list does nothing.
        if(!CollectionUtils.isEmpty(batchNoList)){
            // 异步处理 勾选结果
            AsyncDeductSelectService asyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
            asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
        }
    }


    /**
     * Returns true for any mode other than "4" or "-4". For those two modes notDeductibleType must
     * be non-blank and in NOT_DEDUCTIBLE_TYPE; otherwise a message naming the item is appended and
     * false is returned, and the caller counts the failure.
     */
    private boolean checkNotDeductReason(String deductibleMode, JSONObject jsonObject, StringBuilder message, int failNum, String invoiceNo) {
        if ("4".equals(deductibleMode) || "-4".equals(deductibleMode)) {
            String notDeductibleType = jsonObject.getString("notDeductibleType");
            if(StringUtils.isBlank(notDeductibleType)){
                message.append(String.format(
                        ResManager.loadKDString("发票%1$s 不抵扣勾选，不抵扣原因不可为空",
                                "NewEtaxDeductSelectService_2", "imc-rim-common", new Object[0]), invoiceNo))
                        .append(ViewUtil.LINE_SEPARATOR);
                ++failNum;
                return false;
            }
            if(!NOT_DEDUCTIBLE_TYPE.contains(notDeductibleType)){
                message.append(String.format(
                        ResManager.loadKDString("发票%1$s 不抵扣勾选，不抵扣原因字段的值不正确",
                                "NewEtaxDeductSelectService_3", "imc-rim-common", new Object[0]), invoiceNo))
                        .append(ViewUtil.LINE_SEPARATOR);
                ++failNum;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first field that is absent, null or a blank string. Non-string values
     * are taken as present, so a numeric amount of 0 passes while "" or "  " fails.
     */
    private static boolean checkHaveNullRpa(Set<String> fields, JSONObject data){
        for(String field : fields){
            Object value = data.get(field);
            if(Objects.isNull(value)){
                return true;
            }
            if(value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String)value)){
                return true;
            }
        }
        return false;
    }

}
