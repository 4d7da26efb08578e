/*
 * Maps a used-car invoice from JSON onto the invoice DynamicObject after the inherited
 * InvoiceSaveService mapping has run. setInvoiceFieldValue copies the auction, market, buyer,
 * seller, vehicle and invoice code fields straight from the JSON. It chooses the seller identifier
 * from one of two keys and defaults the recorded status only when that status is blank. No line
 * items are read and no red/blue type is derived here, so the vehicle type and brand model come
 * only from the header JSON. setMainFieldValue also writes the remark after the base main fields.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * 
 * @Description : 二手车发票保存
 */
public class UserCarSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject invoice) {

        // Called first, so the header fields set below take precedence over anything the base
        // mapping wrote to the same names.
        super.setInvoiceFieldValue(invoiceJson, invoice);
        invoice.set("auction_address", invoiceJson.getString("auctionAddress")); // 拍卖企业地址
        invoice.set("auction_bank_accout", invoiceJson.getString("auctionBankAccout")); // 拍卖企业开户银行及账号
        invoice.set("auction_name", invoiceJson.getString("auctionName")); // 拍卖企业名称
        invoice.set("auction_phone_number", invoiceJson.getString("auctionPhoneNumber")); // 拍卖企业电话号码
        invoice.set("auction_taxpayer_id", invoiceJson.getString("auctionTaxpayerId")); // 拍卖企业纳税人识别号
        // getJSONValue receives both spellings of the brand model key and settles which one is
        // used.
        invoice.set("band_model", this.getJSONValue(invoiceJson, String.class, "bandModel", "brandModel")); // 厂牌型号
        invoice.set("buyer_address", invoiceJson.getString("buyerAddress")); // 买方单位或个人地址电话
        invoice.set("buyer_id_no", this.getJSONValue(invoiceJson, String.class, "buyerIdNo", "buyerTaxNo")); // 买方单位或个人身份证号码或组织机构代码
        invoice.set("buyer_name", invoiceJson.getString("buyerName")); // 买方单位或个人名称
        invoice.set("buyer_phone_number", invoiceJson.getString("buyerPhoneNumber")); // 买方单位或个人电话号码
        invoice.set("check_code", invoiceJson.getString("checkCode")); // 校验码
        invoice.set("drawer", invoiceJson.getString("drawer")); // 开票人
        invoice.set("invoice_code", invoiceJson.getString("invoiceCode")); // 发票代码
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), invoice);
        invoice.set("invoice_no", invoiceJson.getString("invoiceNo")); // 发票号码
        invoice.set("invoice_status", invoiceJson.getString("invoiceStatus")); // 发票状态
        invoice.set("issuing_office", invoiceJson.getString("issuingOffice"));
        invoice.set("license_plate_number", invoiceJson.getString("licensePlateNumber")); // 号牌号码
        invoice.set("machine_no", invoiceJson.getString("machineNo")); // 开票机器编号
        invoice.set("market_address", invoiceJson.getString("marketAddress")); // 二手车市场单位地址
        invoice.set("market_bank_accout", invoiceJson.getString("marketBankAccout")); // 二手车市场单位开户银行及账号
        invoice.set("market_name", invoiceJson.getString("marketName")); // 二手车市场单位名称
        invoice.set("market_phone_number", invoiceJson.getString("marketPhoneNumber")); // 二手车市场单位电话号码
        invoice.set("market_taxpayer_id", invoiceJson.getString("marketTaxpayerId")); // 二手车市场单位纳税人识别号
        invoice.set("registration_number", invoiceJson.getString("registrationNumber")); // 登记证号
        invoice.set("remark", invoiceJson.getString("remark")); // 备注
        invoice.set("saler_address", invoiceJson.getString("salerAddress")); // 卖方单位或个人地址电话
        // 卖方单位或个人纳税人识别号
        if (StringUtils.isNotEmpty(invoiceJson.getString("salerIdNo"))) {
            invoice.set("saler_id_no", invoiceJson.getString("salerIdNo")); // 卖方单位或个人身份证号码或组织机构代码
        } else {
            invoice.set("saler_id_no", invoiceJson.getString("salerTaxNo")); // 卖方单位或个人税号
        }
        invoice.set("saler_name", invoiceJson.getString("salerName")); // 卖方单位或个人名称
        invoice.set("saler_phone_number", invoiceJson.getString("salerPhoneNumber")); // 卖方单位或个人电话号码
        // fastjson returns null for a missing totalAmount, so the total is left null rather than
        // zero.
        invoice.set("total_amount", invoiceJson.getBigDecimal("totalAmount")); // 合计金额
        invoice.set("vehicle_identification_no", this.getJSONValue(invoiceJson, String.class, "vehicleIdentificationNo", "vehicleIdentificationCode")); // 车辆识别代码/车架号码
        invoice.set("vehicle_management_name", invoiceJson.getString("vehicleManagementName")); // 车辆管理名称
        invoice.set("vehicle_type", invoiceJson.getString("vehicleType")); // 车辆类型
        // Only a blank status is replaced with the default, so a status already on the object is
        // not overwritten.
        if (org.apache.commons.lang3.StringUtils.isBlank(invoice.getString("tax_recorded_status"))) {
            invoice.set("tax_recorded_status", "01"); // 发票入账状态

        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject invoice) {

        // The remark is written after the base call, so it replaces any remark the base main-field
        // mapping set.
        super.setMainFieldValue(invoiceJson, invoice);
        invoice.set("remark", invoiceJson.getString("remark")); // 备注
    }

}
