/*
 * Adapts the asynchronous selection-result flow of NewEtaxAsyncDeductSelectService to
 * agricultural-product handling batches. Result polling goes through
 * NewEtaxDeductService.agricInvoiceHandleQuery. Each returned item updates both a simple JSON
 * record and the stored DynamicObject with effective tax and self-produced amounts. The collected
 * updates are written by DeductInvoiceOperateService.updateAgricHandleInvoice, and restoring
 * invoice status resets the listed serial numbers through updateMainInvoiceHanding with "0".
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
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class NewAsyncAgrichandleService extends NewEtaxAsyncDeductSelectService {

    @Override
    public void setUpdateInvoiceData(JSONObject simple, DynamicObject acc, JSONObject item, String rzzt) {
        // Any null argument leaves both records unchanged.
        if (simple == null || acc == null || item == null) {
            return;
        }
        String effectiveTaxAmountRtn = item.getString("effectiveTaxAmount");
        // A returned amount overwrites the stored one, so "12.50" sets both records to 12.50; a
        // missing or empty value copies the stored amount into the simple record instead.
        if (StringUtils.isNotEmpty(effectiveTaxAmountRtn)) {
            BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(effectiveTaxAmountRtn);
            simple.put("effective_tax_amount", effectiveTaxAmount);
            acc.set("effective_tax_amount", effectiveTaxAmount);
        }else {
            simple.put("effective_tax_amount", acc.get("effective_tax_amount"));
        }
        String agricPartialAmountRtn = item.getString("selfProducedAmount");
        if (StringUtils.isNotEmpty(agricPartialAmountRtn)) {
            BigDecimal agricPartialAmount = BigDecimalUtil.transDecimal(agricPartialAmountRtn);
            simple.put("agric_partial_amount", agricPartialAmount);
            acc.set("agric_partial_amount", agricPartialAmount);
        }else {
            simple.put("agric_partial_amount", acc.getBigDecimal("agric_partial_amount"));
        }
        // For rzzt "14" the purpose is set to "2" and the effective tax amount is forced to zero
        // in both records, overriding any value set above; any other status drops
        // deduction_purpose from the simple record.
        if("14".equals(rzzt)){
            simple.put("deduction_purpose", "2");
            acc.set("effective_tax_amount", BigDecimal.ZERO);
            simple.put("effective_tax_amount", BigDecimal.ZERO);
        } else {
            simple.remove("deduction_purpose");
        }
    }

    @Override
    public void updateInvoiceData(String taxNo, JSONArray updateInvoiceArray, String rzzt) {
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        deductInvoiceOperateService.updateAgricHandleInvoice(updateInvoiceArray, rzzt, taxNo);
    }

    @Override
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap) {
        recoverMainInvoiceStatus(serialNoStatusMap, "");
    }

    @Override
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap, String selectOperaType) {
        // selectOperaType is ignored: every serial number in the map is passed with status "0",
        // and a null or empty map skips the call.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.updateMainInvoiceHanding(serialNoStatusMap, "0");
        }
    }
    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // Small-scale taxpayers get an error result and no query is made.
        if(TenantUtils.isSmallScaleTaxpayer(param.getString("taxNo"))){
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.agricInvoiceHandleQuery(param);
    }

}
