/*
 * Copies a recognised electronic train ticket from its JSON form onto an invoice DynamicObject,
 * and finds or creates the record that receives the data. setMainFieldValue can first normalise
 * place names, depending on two config values, and then fills the buyer and seller fields.
 * setInvoiceFieldValue fills the ticket fields and works out the business type code from the item
 * goods names. getInvoiceDynamicObject reloads a record matched by tenant and invoice number, or
 * builds a new one. Several values, mostly seller, seat and ticket-number values, are written only
 * when InvoiceConvertUtils.canUpdateData accepts prev_check_status together with the new value;
 * otherwise the stored value stays.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class TrainEleSaveService extends InvoiceSaveService {
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {

        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        // The AWS path counts as chosen when the rimpl config is empty or names the AWS
        // recognition class; any other implementation skips place conversion.
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr) || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        // Conversion needs both the AWS path and convertplace equal to "1". It runs before
        // super.setMainFieldValue, so any change it makes to invoiceJson is seen by the base
        // mapping.
        if (isAwsRecognition && isConvertPlace) {
            InvoiceCollectService collectService = new InvoiceCollectService();
            collectService.convertPlace(invoiceJson);
        }

        super.setMainFieldValue(invoiceJson, dynamicObject);
        // A missing or empty status is stored as "0". setInvoiceFieldValue applies the same
        // default again.
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        if (StringUtils.isEmpty(invoiceStatus)) {
            invoiceStatus = "0";
        }
        dynamicObject.set("invoice_status", invoiceStatus);
        // Values come from getJSONValue over both key names listed, so either spelling in the JSON
        // can fill the field.
        dynamicObject.set("buyer_name", getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName"));
        dynamicObject.set("buyer_tax_no", getJSONValue(invoiceJson, String.class, "purchaserUnifiedSocialCreditCode", "buyerTaxNo"));
        // The seller name is written only if canUpdateData accepts it for the previous check
        // status. If it refuses, the value already on the record is kept.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                getJSONValue(invoiceJson, String.class,"sellerName", "salerName"))) {
            dynamicObject.set("saler_name", getJSONValue(invoiceJson, String.class,"sellerName", "salerName"));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"))) {
            dynamicObject.set("saler_tax_no",getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"));
        }
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        // The date goes through the inherited setInvoiceDate rather than a direct set.
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);
        dynamicObject.set("invoice_unit", invoiceJson.getString("invoiceUnit"));
        dynamicObject.set("invoice_unit_code", invoiceJson.getString("invoiceUnitCode"));

        // The items are scanned in order, and the first goods name holding either marker sets
        // businessType in the JSON and ends the loop. That value replaces any businessType the
        // JSON already had. Within a single name the refund-fee marker is tested first. When no
        // item matches, or the items are missing or empty, businessType is left as it came.
        JSONArray items = invoiceJson.getJSONArray("items");
        if(!CollectionUtils.isEmpty(items)) {
            for(int j=0;j<items.size();j++) {
                JSONObject jsonObject = items.getJSONObject(j);
                String productName = jsonObject.getString("goodsName");
                if(StringUtils.isNotEmpty(productName)) {
                    if(productName.contains("\u9000\u7968\u8d39")) {
                        //如果包含[退票费]，直接置为"退"
                        invoiceJson.put("businessType", "\u9000");
                        break;
                    }else if(productName.contains("\u7968\u4ef7")) {
                        //如果包含[票价]，直接置为"售"
                        invoiceJson.put("businessType", "\u552e");
                        break;
                    }
                }
            }
        }

        // The type is read under either businessType or typeOfBusiness, after the item scan may
        // have set it.
        String businessType = getJSONValue(invoiceJson, String.class, "businessType", "typeOfBusiness");
        //PC端采集且未带业务类型时，沿用已有值
        if(CollectTypeEnum.PC_SHUIPAN.getCode().equals(invoiceJson.getString("collect_type")) && StringUtils.isEmpty(businessType)) {
            // This keeps the stored code, which may already be "1" or "2"; the checks below leave
            // such values unchanged.
            businessType = dynamicObject.getString("business_type");
        }
        // Example: the sale marker becomes "1" and the refund marker becomes "2". Any other value
        // is passed through as is.
        if("\u552e".equals(businessType)){
            businessType = "1";
        }
        if("\u9000".equals(businessType)){
            businessType = "2";
        }
        // An empty type is not forced onto the record; canUpdateData decides, based on
        // prev_check_status.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), businessType)) {
            dynamicObject.set("business_type", businessType);
        }
        dynamicObject.set("departure_station", getJSONValue(invoiceJson, String.class,
                "departureStation","stationGetOn"));
        dynamicObject.set("departure_station_phonics", invoiceJson.getString("departureStationPhonics"));
        dynamicObject.set("destination_station", getJSONValue(invoiceJson, String.class, "destinationStation", "stationGetOff"));
        dynamicObject.set("destin_station_phonics", invoiceJson.getString("destinationStationPhonics"));
        dynamicObject.set("train_num", invoiceJson.getString("trainNum"));
        // The travel date is taken from trainTime, parsed as a Date. The departure time stays a
        // string.
        dynamicObject.set("travel_date", invoiceJson.getDate("trainTime"));
        dynamicObject.set("departure_time", invoiceJson.getString("departureTime"));
        dynamicObject.set("ticket_type", invoiceJson.getString("ticketType"));
        dynamicObject.set("air_condi_characteristics", invoiceJson.getString("airConditCharacteristics"));

        // Seat level and seat follow the same conditional-overwrite rule as the seller fields.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("seatLevel"))) {
            dynamicObject.set("seat_level", invoiceJson.getString("seatLevel"));
        }
        dynamicObject.set("carriage", invoiceJson.getString("carriage"));
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "seat"))) {
            dynamicObject.set("seat", getJSONValue(invoiceJson, String.class, "seat"));
        }
        dynamicObject.set("discount_mark", invoiceJson.getString("discountMark"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("amount_refunded", invoiceJson.getBigDecimal("amountRefunded"));
        dynamicObject.set("original_ticket_fare", invoiceJson.getBigDecimal("originalTicketFare"));
        dynamicObject.set("ori_ticket_departurest", invoiceJson.getString("originalTicketDepartureStation"));
        dynamicObject.set("ori_ticket_destination", invoiceJson.getString("originalTicketDestinationStation"));

        // The electronic ticket number is read under either eleTicketNumber or
        // electronicTicketNum, and is guarded the same way.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "eleTicketNumber", "electronicTicketNum"))) {
            dynamicObject.set("ele_ticket_number", getJSONValue(invoiceJson, String.class, "eleTicketNumber", "electronicTicketNum"));
        }

        // Three keys are tried for the ID number; the last two differ only in letter case.
        dynamicObject.set("id_number", getJSONValue(invoiceJson, String.class, "idNumber", "customerIdentityNum", "customeridentityNum"));
        dynamicObject.set("passenger_name", invoiceJson.getString("passengerName"));

        //以下为发票基础字段
        dynamicObject.set("detail_amount", invoiceJson.getBigDecimal("invoiceAmount"));
        // These are the general invoice columns, filled beside the ticket-specific ones above.
        dynamicObject.set("tax_rate", invoiceJson.getBigDecimal("taxRate"));
        // The tax amount is read as a BigDecimal from taxAmount or totalTaxAmount.
        dynamicObject.set("tax_amount", getJSONValue(invoiceJson, BigDecimal.class,"taxAmount", "totalTaxAmount"));
        // The purchaser name lists buyerName before purchaserName, the reverse of the key order
        // used for buyer_name in setMainFieldValue.
        dynamicObject.set("purchaser_name", getJSONStringValue(invoiceJson,"buyerName","purchaserName"));
        dynamicObject.set("purch_unifie_soc_cre_code", getJSONValue(invoiceJson, String.class, "purchaserUnifiedSocialCreditCode", "buyerTaxNo"));
        dynamicObject.set("purchaser_addr_phone_num", invoiceJson.getString("purchaserAddressPhoneNum"));
        dynamicObject.set("purc_deposit_bank_acc", invoiceJson.getString("purchaserDepositBankAccNum"));
        // seller_name and seller_unif_soc_cre_code take the same values and guards as saler_name
        // and saler_tax_no in setMainFieldValue.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "sellerName", "salerName"))) {
            dynamicObject.set("seller_name", getJSONValue(invoiceJson, String.class, "sellerName", "salerName"));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"))) {
            dynamicObject.set("seller_unif_soc_cre_code",getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"));
        }
        dynamicObject.set("seller_addr_phone_num", invoiceJson.getString("sellerAddressPhoneNum"));
        dynamicObject.set("seller_deposit_bank_acc", invoiceJson.getString("sellerDepositBankAndAccountNum"));
        dynamicObject.set("original_invoice_no", invoiceJson.getString("originalInvoiceNo"));
        // Only the first 300 characters of the remark are kept.
        dynamicObject.set("remark", kd.bos.dataentity.utils.StringUtils.substring(invoiceJson.getString("remark"), 0, 300));

        // invoice_status is written again with the same "0" default, overwriting the value set in
        // setMainFieldValue.
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        if (StringUtils.isEmpty(invoiceStatus)) {
            invoiceStatus = "0";
        }
        dynamicObject.set("invoice_status", invoiceStatus);
        //未设置时默认为01
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            // The "01" default applies only when the field is blank, so a reloaded record keeps
            // its existing recorded status.
            dynamicObject.set("tax_recorded_status", "01");
        }

        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("remitter", invoiceJson.getString("remitter"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));

    }


    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // The entity comes from the inherited invoiceType, so this service reads and writes that
        // type's table.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceNo = invoiceJson.getString("invoiceNo");
        // A record is matched by tenant and invoice number only. The same number under the same
        // tenant reuses the stored record.
        QFilter q1 = new QFilter("tenant_no", "=", tenantNo);
        QFilter q4 = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId,
                "id", new QFilter[]{q1, q4});
        DynamicObject invoiceDynamicObject = null;
        // A new record gets the tenant and a serial number through setSerialNo. An existing one is
        // fully loaded by id, so the setters above overwrite its fields.
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

}
