/*
 * Converts a used-car sales invoice row into the query result. setMainField adds the check status
 * plus the file name and page of the scan the invoice came from. After the superclass runs,
 * setDetailField copies the buyer, seller, vehicle, auction-house and market details. Buyer and
 * seller ID numbers double as their tax numbers, and the total doubles as the invoice amount; each
 * copy is read back from the result, so both values of a pair hold the same string.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 二手车销售统一发票转换
 */
public class UsedCarConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The superclass main fields go in first, and the three keys below replace any entry of
        // the same name.
        super.setMainField(result, fileObject);
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // The stored page_no column becomes fileIndex in the result, next to the file name it
        // belongs to.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // Invoice code, number and date are copied as strings without any format or length check
        // here.
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_id_no")));
        // The buyer's ID number is also reported as buyerTaxNo; because it is read back from
        // result, the two values always match.
        result.put("buyerTaxNo", result.getString("buyerIdNo"));
        result.put("buyerAddress", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address")));
        result.put("buyerPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("buyer_phone_number")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_id_no")));
        // Same pairing for the seller: salerTaxNo repeats the already converted salerIdNo.
        result.put("salerTaxNo", result.getString("salerIdNo"));
        result.put("salerAddress", DynamicObjectUtil.fieldToString(fileObject.get("saler_address")));
        result.put("salerPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("saler_phone_number")));
        result.put("licensePlateNumber", DynamicObjectUtil.fieldToString(fileObject.get("license_plate_number")));
        result.put("registrationNumber", DynamicObjectUtil.fieldToString(fileObject.get("registration_number")));
        result.put("vehicleType", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_type")));
        result.put("vehicleIdentificationNo", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_identification_no")));
        result.put("bandModel", DynamicObjectUtil.fieldToString(fileObject.get("band_model")));
        result.put("vehicleManagementName", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_management_name")));
        // The auction-house fields and the market fields below are copied one to one. Key
        // spellings such as auctionBankAccout must match the column names exactly, or the value is
        // looked up under the wrong key.
        result.put("auctionName", DynamicObjectUtil.fieldToString(fileObject.get("auction_name")));
        result.put("auctionAddress", DynamicObjectUtil.fieldToString(fileObject.get("auction_address")));
        result.put("auctionPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("auction_phone_number")));
        result.put("auctionTaxpayerId", DynamicObjectUtil.fieldToString(fileObject.get("auction_taxpayer_id")));
        result.put("auctionBankAccout", DynamicObjectUtil.fieldToString(fileObject.get("auction_bank_accout")));
        result.put("marketName", DynamicObjectUtil.fieldToString(fileObject.get("market_name")));
        result.put("marketAddress", DynamicObjectUtil.fieldToString(fileObject.get("market_address")));
        result.put("marketPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("market_phone_number")));
        result.put("marketTaxpayerId", DynamicObjectUtil.fieldToString(fileObject.get("market_taxpayer_id")));
        result.put("marketBankAccout", DynamicObjectUtil.fieldToString(fileObject.get("market_bank_accout")));
        result.put("issuingOffice", DynamicObjectUtil.fieldToString(fileObject.get("issuing_office")));
        // invoice_status is passed through unchanged, with no mapping of its values.
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // The used-car total is both the checked amount and the invoice amount.
        result.put("invoiceAmount", result.getString("totalAmount"));
    }
}
