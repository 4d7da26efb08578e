/*
 * Converts a stored train-ticket refund voucher row into the camelCase query result, after the
 * superclass's shared detail fields. The voucher number and the amounts are also copied under
 * alias keys. For source "4", amount mirrors the total and the tax is fixed at "0".
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 火车票退票凭证转换
 */
public class TrainRefundConvertService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        // The refund voucher number is also reported under "number", the name it arrives with.
        result.put("number", result.getString("invoiceNo"));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // invoiceAmount here, and amount below, both copy the converted totalAmount from result,
        // so the three values never differ.
        result.put("invoiceAmount", result.getString("totalAmount"));
        result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        // The map key is customer_id_no while the result key is customerIdentityNum, so a rename
        // on either side must keep this pairing.
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        if ("4".equals(getResource())) {
            result.put("amount", result.getString("totalAmount"));
            result.put("taxAmount", "0");
        }
    }
}
