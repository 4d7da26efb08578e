/*
 * Maps a motor-vehicle invoice's JSON onto its stored DynamicObject, after the parent's own field
 * mapping. It writes the invoice code and number, the original invoice code and number, and the
 * invalid date. It reads the vehicle identification code from a single key and sets no type and no
 * item data. setMainFieldValue adds only the remark on top of the parent's main fields.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class MotorSaveService extends InvoiceSaveService {

    /**
     * 设置基本字段数据库对象的值
     * 
     * @param invoiceJson
     * @param dynamicObject
     */
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("brand_model", invoiceJson.getString("brandModel"));
        dynamicObject.set("buyer_cardno", invoiceJson.getString("buyerCardno"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        // The buyer tax number is stored as given, with no length limit applied here.
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("certificate_num",
                getJSONValue(invoiceJson, String.class, "certificateNum", "certificateNo"));
        dynamicObject.set("commodity_inspection_num",
                getJSONValue(invoiceJson, String.class, "commodityInspectionNum", "commodityInspectionNo"));
        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("engine_num", invoiceJson.getString("engineNum"));
        dynamicObject.set("import_certificate", invoiceJson.getString("importCertificate"));
        dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("amount"));

        // A missing or empty amount falls back to invoiceAmount, replacing the value set on the
        // line above; for example, no amount and invoiceAmount 80 stores 80.
        if (StringUtils.isEmpty(invoiceJson.getString("amount"))) {
            dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("invoiceAmount"));
        }
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        // The date goes through setInvoiceDate rather than a direct set.
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);

        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        // limitePeople is read as a string and converted by BigDecimalUtil.transDecimal.
        dynamicObject.set("limite_people", BigDecimalUtil.transDecimal(invoiceJson.getString("limitePeople")));
        dynamicObject.set("machine_no", invoiceJson.getString("machineNo"));
        dynamicObject.set("original_invoice_code", invoiceJson.getString("originalInvoiceCode"));
        dynamicObject.set("original_invoice_no", invoiceJson.getString("originalInvoiceNo"));
        dynamicObject.set("over_tax_code", invoiceJson.getString("overTaxCode"));
        dynamicObject.set("producing_area", invoiceJson.getString("producingArea"));
        dynamicObject.set("proxy_mark", invoiceJson.getString("proxyMark"));
        dynamicObject.set("proxy_saler_name", invoiceJson.getString("proxySalerName"));
        dynamicObject.set("proxy_saler_tax_no", invoiceJson.getString("proxySalerTaxNo"));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
        dynamicObject.set("saler_account", invoiceJson.getString("salerAccount"));
        dynamicObject.set("saler_address", invoiceJson.getString("salerAddress"));
        dynamicObject.set("saler_bank_name", invoiceJson.getString("salerBankName"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_phone", invoiceJson.getString("salerPhone"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        // An empty taxRate keeps the stored rate instead of writing null over it.
        if (!StringUtils.isEmpty(invoiceJson.getString("taxRate"))) {
            dynamicObject.set("tax_rate", invoiceJson.getBigDecimal("taxRate"));
        }
        // invalidDate is read through getObject as a Date, while invoiceDate above uses getDate
        // directly.
        dynamicObject.set("invalid_date", getObject(invoiceJson, "invalidDate", Date.class));
        dynamicObject.set("tax_authority_code", invoiceJson.getString("taxAuthorityCode"));
        dynamicObject.set("tax_authority_name", invoiceJson.getString("taxAuthorityName"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        dynamicObject.set("total_ton", invoiceJson.getString("totalTon"));
        // Only the vehicleIdentificationCode key is read here.
        dynamicObject.set("vehicle_identification_code", invoiceJson.getString("vehicleIdentificationCode"));
        dynamicObject.set("vehicle_type", invoiceJson.getString("vehicleType"));
        // Status "01" is only a default for a blank value; a status already on the object is kept.
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        // The remark is rewritten on every main-field update, whatever the invoice type.
        dynamicObject.set("remark", invoiceJson.getString("remark"));
    }
}
