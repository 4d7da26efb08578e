/*
 * Maps a stored financial-receipt record onto the invoice-query JSON result; only the detail
 * fields are overridden, so the main fields come entirely from the parent converter.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 财政电子票据转换：开票单位作为销方，交款人作为购方
 */
public class FinancialConvertService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Parent fields are written first; every put below adds a key or overwrites one of the
        // same name.
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // invoiceAmount duplicates totalAmount, so both keys always hold the same string.
        result.put("invoiceAmount", result.getString("totalAmount"));
        result.put("invoicingPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_code")));
        result.put("invoicingPartyName", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_name")));
        result.put("payerPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_code")));
        result.put("payerPartyName", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_name")));
        // The invoicing party is exposed as the seller and the payer party as the buyer, copied
        // from the keys just written, so these lines must follow those puts.
        result.put("salerName", result.getString("invoicingPartyName"));
        result.put("buyerName", result.getString("payerPartyName"));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
    }
}
