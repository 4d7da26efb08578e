/*
 * Reuses the selection-query logic inherited from LqAsyncDeductSelectService for Lq agricultural
 * product processing results by overriding its hooks. doSelect calls agricInvoiceHandleQuery on an
 * org-bound LqDeductService. setUpdateInvoiceData copies the returned amounts onto both the
 * invoice-store JSON and the ledger row, and updateInvoiceData sends that JSON to
 * updateAgricHandleInvoice. Failed rows record their serial_no and flag, and that map is later
 * passed to updateMainInvoiceHanding with "0".
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * @Description 农产品处理结果查询
 */
public class LqAsyncAgrichandleService extends LqAsyncDeductSelectService {
    @Override
    public void setUpdateInvoiceData(JSONObject example, DynamicObject updateAccount, JSONObject successJson, String deductibleMode) {
        // If any argument is null, neither the example nor the ledger row is changed.
        if (example == null || updateAccount == null || successJson == null) {
            return;
        }
        // 有效税额
        String effectiveTaxAmountRtn = successJson.getString("effectiveTaxAmount");
        if (StringUtils.isNotEmpty(effectiveTaxAmountRtn)) {
            BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(effectiveTaxAmountRtn);
            example.put("effective_tax_amount", effectiveTaxAmount);
            updateAccount.set("effective_tax_amount", effectiveTaxAmount);
        } else {
            example.put("effective_tax_amount", updateAccount.get("effective_tax_amount"));
        }
        // 农副产品部分金额
        String agricPartialAmountRtn = successJson.getString("agricPartialAmount");
        if (StringUtils.isNotEmpty(agricPartialAmountRtn)) {
            BigDecimal agricPartialAmount = BigDecimalUtil.transDecimal(agricPartialAmountRtn);
            example.put("agric_partial_amount", agricPartialAmount);
            updateAccount.set("agric_partial_amount", agricPartialAmount);
        } else {
            example.put("agric_partial_amount", updateAccount.getBigDecimal("agric_partial_amount"));
        }
        // 农产品部分税额
        String agricPartialTaxAmountRtn = successJson.getString("agricPartialTaxAmount");
        if (StringUtils.isNotEmpty(agricPartialTaxAmountRtn)) {
            BigDecimal agricPartialTaxAmount = BigDecimalUtil.transDecimal(agricPartialTaxAmountRtn);
            example.put("agric_partial_taxamount", agricPartialTaxAmount);
            updateAccount.set("agric_partial_taxamount", agricPartialTaxAmount);
        } else {
            example.put("agric_partial_taxamount", updateAccount.getBigDecimal("agric_partial_taxamount"));
        }
        // For mode "14", the purpose is forced to "2" and the effective tax amount is zeroed in
        // both objects, replacing any returned amount. Other modes remove deduction_purpose, so
        // the example carries none.
        if ("14".equals(deductibleMode)) {
            example.put("deduction_purpose", "2");
            updateAccount.set("effective_tax_amount", BigDecimal.ZERO);
            example.put("effective_tax_amount", BigDecimal.ZERO);
        } else {
            example.remove("deduction_purpose");
        }
    }

    @Override
    public void setFailInvoiceStatus(Map<String, String> serialNoStatusMap, DynamicObject failAccount) {
        // 记录失败发票的原认证状态
        if (StringUtils.isNotEmpty(failAccount.getString("serial_no"))) {
            // The pre_authenticate_flag is stored as it is, even when empty. Unlike the Holytax
            // flow, there is no fallback from select_status.
            serialNoStatusMap
                    .put(failAccount.getString("serial_no"), failAccount.getString("pre_authenticate_flag"));
        }
    }

    @Override
    public void updateInvoiceData(String taxNo, JSONArray updateInvoiceArray, String deductibleMode) {
        // A new operate service is built for each call.
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        // 更新发票存单数据
        deductInvoiceOperateService.updateAgricHandleInvoice(updateInvoiceArray, deductibleMode, taxNo);
    }

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // Small-scale taxpayers get an error object, and no query is sent.
        if (TenantUtils.isSmallScaleTaxpayer(param.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        DeductService deductService = new LqDeductService(orgId);
        return deductService.agricInvoiceHandleQuery(param);
    }

    @Override
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap) {
        // Delegates with an empty operation type, which the two-argument form does not read.
        recoverMainInvoiceStatus(serialNoStatusMap, "");
    }

    @Override
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap, String selectOperaType) {
        // selectOperaType is ignored. An empty or null map skips the update, and any other map is
        // sent whole with "0".
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.updateMainInvoiceHanding(serialNoStatusMap, "0");
        }
    }
}
