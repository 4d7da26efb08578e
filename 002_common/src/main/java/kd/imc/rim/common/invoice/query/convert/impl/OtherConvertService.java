/*
 * Maps a stored generic invoice record onto the invoice-query JSON result; only the detail fields
 * are overridden, and amount and taxAmount are set here for just one resource value.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 其他发票转换
 */
public class OtherConvertService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // invoiceAmount duplicates totalAmount and must follow that put.
        result.put("invoiceAmount", result.getString("totalAmount"));
        result.put("title", DynamicObjectUtil.fieldToString(fileObject.get("title")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        // Only when getResource() returns "4" is amount set to totalAmount and taxAmount to "0";
        // for any other value, including null, these two keys keep whatever the parent left.
        if ("4".equals(getResource())) {
            result.put("amount", result.getString("totalAmount"));
            result.put("taxAmount", "0");
        }
    }
}
