/*
 * Maps a stored motor-vehicle sales invoice record onto the invoice-query JSON result, extending
 * the shared converter. setMainField adds status, electronic number and file fields, converts
 * invoice source and risk level through DeductionUtils, and finishes with the inherited
 * setDeductionData. setDetailField copies buyer, seller, vehicle, tax-authority and amount fields.
 * It then calls the inherited setProxyMark once all of them are written, and derives type from the
 * sign of totalAmount.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 机动车销售统一发票转换
 */
public class MotorConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Parent main fields are written first, so the keys below add to them or replace them.
        super.setMainField(result, fileObject);
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        // The electronic_no column is published as etaxInvoiceNo.
        result.put("etaxInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("electronic_no")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        // The raw source and risk-level strings go through DeductionUtils before being stored, so
        // the result holds the converted values and not the column values.
        result.put("invoiceSource", DeductionUtils.convertInvoiceSource(DynamicObjectUtil.fieldToString(fileObject.get("invoice_source"))));
        result.put("invoiceRiskLevel", DeductionUtils.convertInvoiceRiskLevel(DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level"))));
        // Called last, after every main key of this method is in result.
        setDeductionData(result, fileObject);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerCardno", DynamicObjectUtil.fieldToString(fileObject.get("buyer_cardno")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_phone")));
        result.put("salerAddress", DynamicObjectUtil.fieldToString(fileObject.get("saler_address")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("salerBankName", DynamicObjectUtil.fieldToString(fileObject.get("saler_bank_name")));
        result.put("vehicleType", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_type")));
        result.put("brandModel", DynamicObjectUtil.fieldToString(fileObject.get("brand_model")));
        result.put("producingArea", DynamicObjectUtil.fieldToString(fileObject.get("producing_area")));
        result.put("certificateNum", DynamicObjectUtil.fieldToString(fileObject.get("certificate_num")));
        result.put("importCertificate", DynamicObjectUtil.fieldToString(fileObject.get("import_certificate")));
        result.put("commodityInspectionNum", DynamicObjectUtil.fieldToString(fileObject.get("commodity_inspection_num")));
        result.put("engineNum", DynamicObjectUtil.fieldToString(fileObject.get("engine_num")));
        result.put("vehicleIdentificationCode", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_identification_code")));
        result.put("overTaxCode", DynamicObjectUtil.fieldToString(fileObject.get("over_tax_code")));
        result.put("taxAuthorityCode", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_code")));
        result.put("taxAuthorityName", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_name")));
        // tax_rate uses a pattern that allows up to three fraction digits; the amounts below are
        // passed unformatted.
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate"), "#0.###"));
        result.put("totalTon", DynamicObjectUtil.fieldToString(fileObject.get("total_ton")));
        result.put("limitePeople", DynamicObjectUtil.fieldToString(fileObject.get("limite_people")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        // amount copies invoiceAmount from result and must stay after that put.
        result.put("amount", result.getString("invoiceAmount"));
        // Unlike the air and customs converters, taxAmount here is read directly from the
        // total_tax_amount column rather than copied from a result key.
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        // setProxyMark receives the result only after proxyMark and every other detail key have
        // been written.
        setProxyMark(result);
        // A negative total marks a red invoice.
        String totalAmount = result.getString("totalAmount");
        // A leading minus gives type "1" and anything else gives "0": "-1000.00" gives "1",
        // "1000.00" gives "0", and an empty or null total gives "0" because isNotEmpty is checked
        // before startsWith.
        result.put("type", StringUtils.isNotEmpty(totalAmount) && totalAmount.startsWith("-") ? "1" : "0");
    }
}
