/*
 * Copies passenger transport and boat invoice JSON onto a DynamicObject. setInvoiceFieldValue
 * copies the fields one to one. setMainFieldValue then computes invoice_amount for the two types,
 * judged by the invoiceType value inside the JSON.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

public class TransportSaveService extends InvoiceSaveService{
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject){
        super.setInvoiceFieldValue(invoiceJson,dynamicObject);

        dynamicObject.set("insurance_premium",invoiceJson.getBigDecimal("insurancePremium"));
        dynamicObject.set("invoice_code",invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_date",invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("invoice_no",invoiceJson.getString("invoiceNo"));
        dynamicObject.set("passenger_name",invoiceJson.getString("passengerName"));
        // The seat number is stored in seat_grade.
        dynamicObject.set("seat_grade",invoiceJson.getString("seatNo"));
        dynamicObject.set("currency",invoiceJson.getString("currency"));
        dynamicObject.set("sequence_no",invoiceJson.getString("sequenceNo"));
        dynamicObject.set("station_get_off",invoiceJson.getString("stationGetOff"));
        dynamicObject.set("station_get_on",invoiceJson.getString("stationGetOn"));
        dynamicObject.set("tax_rate",invoiceJson.getBigDecimal("taxRate"));
        dynamicObject.set("time",invoiceJson.getString("time"));
        dynamicObject.set("total_amount",invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount",invoiceJson.getBigDecimal("totalTaxAmount"));
        // The train number is read as a string, since it may contain letters.
        dynamicObject.set("train_num",invoiceJson.getString("trainNum"));
        dynamicObject.set("customer_id_no",invoiceJson.getString("customerIdNo"));

    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        // This local variable hides the inherited invoiceType field. It is derived from the JSON's
        // invoiceType through getInvoiceTypeByAwsType.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        BigDecimal totalAmount = invoiceJson.getBigDecimal("totalAmount");
        BigDecimal totalTaxAmount = invoiceJson.getBigDecimal("totalTaxAmount");
        //运输发票的金额需扣除保险费
        if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            BigDecimal insurancePremium = invoiceJson.getBigDecimal("insurancePremium");
            if (insurancePremium == null) {
                // A missing premium counts as zero, so nothing is deducted for it.
                insurancePremium = BigDecimal.ZERO;
            }
            BigDecimal subtract = totalAmount.subtract(insurancePremium);

            dynamicObject.set("invoice_amount", totalTaxAmount == null ? subtract : subtract.subtract(totalTaxAmount));
        } else if(InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)){
            dynamicObject.set("invoice_amount", totalTaxAmount == null ? totalAmount : totalAmount.subtract(totalTaxAmount));
        }
    }


}
