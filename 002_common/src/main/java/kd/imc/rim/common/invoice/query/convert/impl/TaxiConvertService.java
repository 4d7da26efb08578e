/*
 * Converts a taxi receipt's stored fields, read from a map keyed by snake_case column names, into
 * the camelCase JSON result used for invoice queries. The superclass fills its shared detail
 * fields first, and this class then adds the taxi-specific ones. For source "4" it also derives
 * amount, tax and a trip text from values already placed in the result.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 出租车票转换
 */
public class TaxiConvertService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Runs first, so the taxi values below overwrite any key the superclass also writes.
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // Read back from result rather than from the map, so invoiceAmount holds exactly the
        // converted totalAmount string.
        result.put("invoiceAmount", result.getString("totalAmount"));
        result.put("timeGetOn", DynamicObjectUtil.fieldToString(fileObject.get("time_get_on")));
        result.put("timeGetOff", DynamicObjectUtil.fieldToString(fileObject.get("time_get_off")));
        result.put("mileage", DynamicObjectUtil.fieldToString(fileObject.get("mileage")));
        result.put("place", DynamicObjectUtil.fieldToString(fileObject.get("place")));
        result.put("licensePlateNumber", DynamicObjectUtil.fieldToString(fileObject.get("license_plate_number")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        // Source "4" reads the trip as boarding and alighting times.
        if ("4".equals(getResource())) {
            result.put("amount", result.getString("totalAmount"));
            result.put("taxAmount", "0");
            // Joins the two times with " - ", so boarding "10:05" and alighting "10:40" give
            // "10:05 - 10:40".
            result.put("trip", result.getString("timeGetOn") + " - " + result.getString("timeGetOff"));
        }
    }
}
