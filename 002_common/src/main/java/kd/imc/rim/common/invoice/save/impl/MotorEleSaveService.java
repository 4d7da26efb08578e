/*
 * Maps an electronic motor-vehicle invoice's JSON onto its stored DynamicObject.
 * setInvoiceFieldValue runs the parent mapping and copies the header fields, with a few fallbacks
 * and defaults. It then calls setInvoiceItemsValue last, so values from the first item override
 * the brand model, tax rate and vehicle type taken from the header. It writes the invoice number
 * but no invoice code. setMainFieldValue adds only the remark to the parent's main fields.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class MotorEleSaveService extends InvoiceSaveService {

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
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        // getJSONValue is given two candidate key names for this field, as it is for the
        // inspection number and the vehicle identification code.
        dynamicObject.set("certificate_num",
                getJSONValue(invoiceJson, String.class, "certificateNum", "certificateNo"));
        dynamicObject.set("commodity_inspection_num",
                getJSONValue(invoiceJson, String.class, "commodityInspectionNum", "commodityInspectionNo"));
        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("engine_num", invoiceJson.getString("engineNum"));
        dynamicObject.set("import_certificate", invoiceJson.getString("importCertificate"));
        dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("amount"));

        // StringUtils.isEmpty treats both a missing and an empty amount as absent. In that case
        // invoiceAmount replaces the value just set; for example, amount "" and invoiceAmount 50
        // stores 50.
        if (StringUtils.isEmpty(invoiceJson.getString("amount"))) {
            dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("invoiceAmount"));
        }
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        dynamicObject.set("limite_people", BigDecimalUtil.transDecimal(invoiceJson.getString("limitePeople")));
        dynamicObject.set("machine_no", invoiceJson.getString("machineNo"));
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
        // Without a taxRate string, the tax rate already on the object is kept rather than
        // cleared. A non-empty items array can still overwrite it in setInvoiceItemsValue.
        if (!StringUtils.isEmpty(invoiceJson.getString("taxRate"))) {
            dynamicObject.set("tax_rate", invoiceJson.getBigDecimal("taxRate"));
        }
        dynamicObject.set("tax_authority_code", invoiceJson.getString("taxAuthorityCode"));
        dynamicObject.set("tax_authority_name", invoiceJson.getString("taxAuthorityName"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        dynamicObject.set("total_ton", invoiceJson.getString("totalTon"));
        dynamicObject.set("vehicle_identification_code",
                getJSONValue(invoiceJson, String.class, "vehicleIdentificationNo", "vehicleIdentificationCode"));
        dynamicObject.set("vehicle_type", invoiceJson.getString("vehicleType"));
        // The default status "01" is applied only when the stored value is blank, so an existing
        // status survives a re-save.
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }
        String type = invoiceJson.getString("type");
        // When type is missing it is derived from the sign of totalAmount: 120.00 or 0 gives "0",
        // and -120.00 gives "1".
        if (StringUtils.isEmpty(type)) {
            BigDecimal totalAmount =
                    kd.imc.rim.common.utils.BigDecimalUtil.transDecimal(invoiceJson.get("totalAmount"));
            type = totalAmount.compareTo(BigDecimal.ZERO) >= 0 ? "0" : "1";
        }
        dynamicObject.set("type", type);
        dynamicObject.set("recipient", invoiceJson.getString("recipient"));
        dynamicObject.set("goods_code", invoiceJson.getString("goodsCode"));
        dynamicObject.set("preferential_policy", invoiceJson.getString("preferentialPolicy"));
        dynamicObject.set("zerotaxrate_flag", invoiceJson.getString("zeroTaxRateFlag"));
        // Because this call comes last, it overwrites brand_model, tax_rate and vehicle_type
        // written above whenever items has at least one entry.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        // The remark is written on every main-field update, with no invoice-type check.
        dynamicObject.set("remark", invoiceJson.getString("remark"));
    }

    /**
     * 设置发票明细值
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        if (null != items && items.size() > 0) {
            // 只取第一个详细项
            JSONObject item = items.getJSONObject(0);
            dynamicObject.set("brand_model", item.getString("specModel"));
            // tax_rate is set from the item's string here, not as a BigDecimal as in
            // setInvoiceFieldValue.
            dynamicObject.set("tax_rate", item.getString("taxRate"));

            String goodsName = item.getString("goodsName");
            // An empty goods name leaves vehicle_type as it was set from the header.
            if (StringUtils.isNotEmpty(goodsName)) {
                if (goodsName.contains("*")) {
                    // The text after the last '*' becomes the vehicle type; for example,
                    // "*car*sedan" gives "sedan". A trailing '*' gives an empty string.
                    int lastStarIndex = goodsName.lastIndexOf('*') + 1;
                    String vehicleType = goodsName.substring(lastStarIndex);
                    dynamicObject.set("vehicle_type", vehicleType);
                } else {
                    dynamicObject.set("vehicle_type", goodsName);
                }
            }
        }
    }
}
