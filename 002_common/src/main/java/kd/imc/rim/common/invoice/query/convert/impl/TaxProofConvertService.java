/*
 * Maps a stored tax-payment proof record onto the invoice-query JSON result; only the detail
 * fields are overridden.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 完税证明转换：完税证明号码作为发票号码
 */
public class TaxProofConvertService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("taxPaidProofNo", DynamicObjectUtil.fieldToString(fileObject.get("tax_paid_proof_no")));
        // invoiceNo is read from the same tax_paid_proof_no column as taxPaidProofNo, so it does
        // not depend on the put above.
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("tax_paid_proof_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("taxAuthorityName", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_name")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // invoiceAmount copies totalAmount from result and must follow that put.
        result.put("invoiceAmount", result.getString("totalAmount"));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
    }
}
