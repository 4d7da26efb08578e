/*
 * Converts highway-passenger and ship tickets into the query result in two stages: setMainField
 * adds deduction and tax-period data, and setDetailField adds the ticket, passenger and route
 * fields. Unlike the other converters, totalAmount and invoiceAmount come from separate columns.
 * For source "4" the detail stage takes amount from invoiceAmount and the tax from a
 * totalTaxAmount already present in the result.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 公路客运、轮船票转换
 */
public class TransportProofConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        // The tax period is formatted with the pattern "yyyy-MM", so only year and month reach the
        // result.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        String deductionFlag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // A missing or empty flag is reported as "0", so readers never get an empty deductionFlag.
        result.put("deductionFlag", StringUtils.isEmpty(deductionFlag) ? "0" : deductionFlag);
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("station_get_on")));
        result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("station_get_off")));
        result.put("sequenceNo", DynamicObjectUtil.fieldToString(fileObject.get("sequence_no")));
        result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));
        // The seat_grade column is published under the key seatNo.
        result.put("seatNo", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        result.put("currency", DynamicObjectUtil.fieldToString(fileObject.get("currency")));
        result.put("time", DynamicObjectUtil.fieldToString(fileObject.get("time")));
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        // Joins the station names with " - ", so "A" and "B" give "A - B".
        result.put("trip", result.getString("stationGetOn") + " - " + result.getString("stationGetOff"));
        if ("4".equals(getResource())) {
            // totalTaxAmount is not written in this method; it is whatever result already holds,
            // and the tax becomes "0" when that is missing or empty.
            String taxAmount = result.getString("totalTaxAmount");
            result.put("taxAmount", StringUtils.isEmpty(taxAmount) ? "0" : taxAmount);
            result.put("amount", result.getString("invoiceAmount"));
        }
    }
}
