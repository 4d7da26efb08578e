/*
 * Maps an air e-ticket invoice held as JSON onto the platform's DynamicObject records, on top of
 * the shared InvoiceSaveService logic. getInvoiceDynamicObject finds the stored record by tenant
 * and invoice number, or creates a new one. setMainFieldValue fills the main invoice record, and
 * setInvoiceFieldValue fills the type-specific record and then rebuilds its itinerary rows through
 * setInvoiceItemsValue. Both fill methods call the base version first, so the values set here
 * replace the base values for the same fields. Many writes are gated by
 * InvoiceConvertUtils.canUpdateData on prev_check_status and the new value, so a value already
 * stored can survive a later save.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class AirEleSaveService extends InvoiceSaveService {

    /**
     * 设置发票字段值
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // The base mapping runs first, so each field set below replaces whatever the base wrote
        // for it.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);

        // 发票状态
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        // A non-empty result from getInvoiceStateByCN replaces the raw status; otherwise the raw
        // JSON string is stored as it stands.
        String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
        if(StringUtils.isNotEmpty(invoiceStateByCN)){
            invoiceStatus = invoiceStateByCN;
        }
        dynamicObject.set("invoice_status", invoiceStatus);

        dynamicObject.set("international_flag", invoiceJson.getString("internationalFlag"));
        dynamicObject.set("gp_order_no", invoiceJson.getString("gpOrderNo"));

        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("issuing_status", invoiceJson.getString("issuingStatus"));

        dynamicObject.set("customer_name", invoiceJson.getString("customerName"));
        dynamicObject.set("customer_identity_num", invoiceJson.getString("customerIdentityNum"));
        dynamicObject.set("endorsement", invoiceJson.getString("endorsement"));
        dynamicObject.set("place_of_departure", invoiceJson.getString("placeOfDeparture"));
        dynamicObject.set("destination", invoiceJson.getString("destination"));
        // This sets issuing_status again from issuingStatus, so the issuingStatus value is kept.
        dynamicObject.set("issuing_status", invoiceJson.getString("issuingStatus"));

        dynamicObject.set("carrier", invoiceJson.getString("carrier"));
        dynamicObject.set("flight_num", invoiceJson.getString("flightNum"));

        // seat_grade is written only when canUpdateData allows it for the previous check status
        // and the new grade; otherwise the stored grade is kept.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                invoiceJson.getString("seatGrade"))) {
            dynamicObject.set("seat_grade", invoiceJson.getString("seatGrade"));
        }

        String gradeName = invoiceJson.getString("seatGradeName");
        // 已查验或重新查验，不覆盖舱等名称
        if (StringUtils.isEmpty(gradeName)) {
            // With no seatGradeName in the JSON, the name is derived from the seatGrade code
            // through AirConvertService.convertSeatName.
            gradeName = AirConvertService.convertSeatName(DynamicObjectUtil.fieldToString(invoiceJson.getString("seatGrade")));
        }
        boolean reviseFlag = false;
        String isRevise = invoiceJson.getString("isReviseFlag");
        // reviseFlag is true only when isReviseFlag is exactly "1"; in that case the stored seat
        // grade name is never overwritten, even if canUpdateData would allow it.
        reviseFlag = StringUtils.isNotEmpty(isRevise) && "1".equals(isRevise);
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), gradeName) && !reviseFlag) {
            dynamicObject.set("seat_grade_name", gradeName);
        }

        dynamicObject.set("carrier_date", invoiceJson.getDate("carrierDate"));
        dynamicObject.set("air_time", invoiceJson.getString("airTime"));
        dynamicObject.set("fare_basis", invoiceJson.getString("fareBasis"));
        dynamicObject.set("free_bag_allowance", invoiceJson.getString("freeBaggageAllowance"));

        // 发票日期在 2025-07-28 00:00:00 及以后且价税合计为0时，价税合计=票价+燃油费+增值税
        // 发票日期
        Date invoiceDate = invoiceJson.getDate("invoiceDate");

        // The cutoff string is parsed in the JVM's default time zone, so the instant it stands for
        // depends on where the code runs.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean dateFlag = false;
        try {
            // Parsing a fixed literal in this format does not fail in practice; if it did,
            // dateFlag would stay false and the normal copy branch below would run.
            Date date = sdf.parse("2025-07-28 00:00:00");
            // A missing invoiceDate leaves dateFlag false, so totals are then never recomputed and
            // are copied from the JSON as given.
            if (invoiceDate != null && invoiceDate.compareTo(date) >= 0) {
                dateFlag = true;
            }
        } catch (ParseException e) {
        }

        BigDecimal invoiceAmount = getObject(invoiceJson, "invoiceAmount", BigDecimal.class); //金额
        String ticketPrice = invoiceJson.getString("ticketPrice");

        // 燃油费
        String fuelSurcharge = invoiceJson.getString("fuelSurcharge");
        // The VAT amount is read through the base helper from the keys totalTaxAmount and
        // taxAmount, the same pair later written to tax_amount.
        BigDecimal taxAmount = getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount");// 增值税
        // Takes the recompute path only when the invoice is dated on or after the cutoff and
        // totalTaxInclAmount converts to zero; for example, a zero total dated after the cutoff
        // goes to setTotalTaxInclAmount, while a non-zero total is copied with the amount and, if
        // allowed, the ticket price.
        if (dateFlag && BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(invoiceJson.get("totalTaxInclAmount"))) == 0) {
            setTotalTaxInclAmount(dynamicObject, invoiceJson, ticketPrice, fuelSurcharge, taxAmount, invoiceAmount);
        } else {
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("ticketPrice"))) {
                dynamicObject.set("ticket_price", ticketPrice);
            }
            dynamicObject.set("invoice_amount", invoiceAmount);
            dynamicObject.set("total_tax_incl_amount", BigDecimalUtil.transDecimal(invoiceJson.get("totalTaxInclAmount")));// 发票金额
        }

        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("fuelSurcharge"))) {
            dynamicObject.set("fuel_surcharge", getObject(invoiceJson, "fuelSurcharge", BigDecimal.class));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("taxRate"))) {
            dynamicObject.set("tax_rate", getObject(invoiceJson, "taxRate", BigDecimal.class));
        }

        dynamicObject.set("tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount"));
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("airportConstructionFee"))) {
            dynamicObject.set("airport_construction_fee", getObject(invoiceJson, "airportConstructionFee", BigDecimal.class));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "otherTaxAmount", "otherTotalTaxAmount"))) {
            dynamicObject.set("other_total_tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "otherTaxAmount", "otherTotalTaxAmount"));
        }
        // total_amount is read from the record before it may be overwritten; it is kept only when
        // prev_check_status is "1", the stored total is non-zero and importType is "totalExcel",
        // and in every other case it is replaced by the JSON totalAmount.
        BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
        String prevCheckStatus = invoiceJson.getString("prev_check_status");
        if (!"1".equals(prevCheckStatus) || totalAmount.compareTo(BigDecimal.ZERO) == 0 || !"totalExcel".equals(invoiceJson.getString("importType"))) {
            dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("electronicTicketNum"))) {
            dynamicObject.set("electronic_ticket_num", invoiceJson.getString("electronicTicketNum"));
        }
        dynamicObject.set("verification_code", invoiceJson.getString("verificationCode"));
        dynamicObject.set("purchaser_name", getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName"));
        String purchaserUnifiedSocialCreditCode = invoiceJson.getString("purchaserUnifiedSocialCreditCode");
        if (StringUtils.isEmpty(purchaserUnifiedSocialCreditCode)) {
            purchaserUnifiedSocialCreditCode = invoiceJson.getString("buyerTaxNo");
        }
        dynamicObject.set("pur_unified_cre_code", purchaserUnifiedSocialCreditCode);
        String salesUnitCode = invoiceJson.getString("salesUnitCode");
        if (StringUtils.isEmpty(salesUnitCode)) {
            salesUnitCode = invoiceJson.getString("salerTaxNo");
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), salesUnitCode)) {
            dynamicObject.set("sales_unit_code", salesUnitCode);
        }

        // The same issue date is written to both issue_date and invoice_date.
        Date tkrq = getIssueDate(invoiceJson);
        setInvoiceDate(tkrq, dynamicObject, "issue_date");

        setInvoiceDate(tkrq, dynamicObject, "invoice_date");
        dynamicObject.set("promptinformation", invoiceJson.getString("promptInformation"));

        dynamicObject.set("promptinformation", invoiceJson.getString("promptInformation"));

        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("insurancePremium"))) {
            dynamicObject.set("insurance_premium", getObject(invoiceJson, "insurancePremium", BigDecimal.class));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("fillingUnit"))) {
            dynamicObject.set("filling_unit", invoiceJson.getString("fillingUnit"));
        }
        String sellerName = invoiceJson.getString("sellerName");
        if (StringUtils.isEmpty(sellerName)) {
            sellerName = invoiceJson.getString("salerName");
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), sellerName)) {
            dynamicObject.set("seller_name", sellerName);
        }
        setInvoiceItemsValue(invoiceJson, dynamicObject);

        // The default "01" is set only while the status is blank, so a status already stored on a
        // reloaded record is kept.
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }

        // The remark is cut to its first 300 characters before it is stored.
        dynamicObject.set("remark", kd.bos.dataentity.utils.StringUtils.substring(invoiceJson.getString("remark"), 0, 300));
        dynamicObject.set("flight_segment", invoiceJson.getString("flightSegment"));
        dynamicObject.set("effective_date", invoiceJson.getDate("effectiveDate"));
        dynamicObject.set("expiration_date", invoiceJson.getDate("expirationDate"));
        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("remitter", invoiceJson.getString("remitter"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
    }

    /**
     * Derives the tax-inclusive total as ticket price plus fuel surcharge plus VAT, starting from
     * the total already on the record rather than the JSON. When either JSON string is empty it
     * uses the stored ticket_price and fuel_surcharge, and recomputes only if the stored price is
     * non-zero and the stored total is zero; for example, stored 800 and 50 with VAT 76.5 give a
     * total of 926.5 and an invoice_amount of 850. If those conditions fail, neither field is
     * written.
     */
    private void setTotalTaxInclAmount(DynamicObject dynamicObject, JSONObject invoiceJson, String ticketPrice, String fuelSurcharge, BigDecimal taxAmount, BigDecimal invoiceAmount) {
        BigDecimal totalTaxInclAmount = BigDecimalUtil.transDecimal(dynamicObject.get("total_tax_incl_amount"));
        //已查验或者重新查验的数据，已经提取到了数据，则直接用，否则需要重新赋值
        if (StringUtils.isEmpty(ticketPrice) || StringUtils.isEmpty(fuelSurcharge)) {
            BigDecimal ticketPriceDecimal = BigDecimalUtil.transDecimal(dynamicObject.get("ticket_price"));
            BigDecimal fuelSurchargeDecimal = BigDecimalUtil.transDecimal(dynamicObject.get("fuel_surcharge"));
            if (BigDecimal.ZERO.compareTo(ticketPriceDecimal) != 0 && BigDecimal.ZERO.compareTo(totalTaxInclAmount) == 0) {
                totalTaxInclAmount = ticketPriceDecimal.add(fuelSurchargeDecimal).add(taxAmount);
                dynamicObject.set("total_tax_incl_amount", totalTaxInclAmount);// 发票金额
                invoiceAmount = ticketPriceDecimal.add(fuelSurchargeDecimal);
                dynamicObject.set("invoice_amount", invoiceAmount);//总计金额 金额合计
            }
        } else {
            // Both strings are present here, so the JSON values take priority over the stored
            // ones.
            BigDecimal ticketPriceDecimal = BigDecimalUtil.transDecimal(ticketPrice);
            BigDecimal fuelSurchargeDecimal = BigDecimalUtil.transDecimal(fuelSurcharge);
            // The ticket price and any recomputed total are written only when canUpdateData allows
            // it; if the stored total is already non-zero, the total is kept and the invoiceAmount
            // passed in is stored unchanged.
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("ticketPrice"))) {
                dynamicObject.set("ticket_price", ticketPriceDecimal);
                if (BigDecimal.ZERO.compareTo(totalTaxInclAmount) == 0) {
                    totalTaxInclAmount = ticketPriceDecimal.add(fuelSurchargeDecimal).add(taxAmount);
                    dynamicObject.set("total_tax_incl_amount", totalTaxInclAmount);
                    invoiceAmount = ticketPriceDecimal.add(fuelSurchargeDecimal);
                }
            }
            // In this branch invoice_amount is always written, either with the recomputed price
            // plus surcharge or with the amount passed in from the JSON.
            dynamicObject.set("invoice_amount", invoiceAmount);//金额
        }
    }

    /**
     * Reads the date through the base helper from the keys issueDate and invoiceDate; both fill
     * methods use it, so they store the same date.
     */
    private Date getIssueDate(JSONObject invoiceJson) {
        return getJSONValue(invoiceJson, Date.class, "issueDate", "invoiceDate");
    }

    /**
     * 设置发票明细
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // A missing items array leaves the existing rows as they are; any array that is present,
        // even an empty one, first clears all rows and then rebuilds them.
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();

                // seq is the zero-based position in the JSON array, so the first row gets 0.
                itemObject.set("seq", i);
                itemObject.set("entry_place_of_departure", itemJson.getString("placeOfDeparture"));
                itemObject.set("entry_destination", itemJson.getString("destination"));
                itemObject.set("entry_carrier", itemJson.getString("carrier"));
                itemObject.set("entry_flight_num", itemJson.getString("flightNum"));
                // The guard checks the invoice-level seatGrade, not the row's own, so a single
                // decision covers the seat grade on every row.
                if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                        invoiceJson.getString("seatGrade"))) {
                    itemObject.set("entry_seat_grade", itemJson.getString("seatGrade"));
                }
                itemObject.set("entry_carrier_date", itemJson.getDate("carrierDate"));
                itemObject.set("entry_air_time", itemJson.getString("airTime"));
                itemObject.set("entry_flight_segment", itemJson.getString("flightSegment"));
                itemObject.set("entry_fare_basis", itemJson.getString("fareBasis"));
                itemObject.set("entry_effective_date", itemJson.getDate("effectiveDate"));
                itemObject.set("entry_expiration_date", itemJson.getDate("expirationDate"));
                String freeBaggageAllowance = itemJson.getString("freeBaggageAllowance");
                // A row with no baggage allowance of its own takes the invoice-level
                // freeBaggageAllowance.
                if(StringUtils.isEmpty(freeBaggageAllowance)){
                    freeBaggageAllowance = invoiceJson.getString("freeBaggageAllowance");
                }
                itemObject.set("entry_free_bag_allowance", freeBaggageAllowance);
            }
        }
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // The entity is chosen from this service's invoiceType, and the lookup matches tenant_no
        // and invoice_no only, so a second save of the same ticket number for a tenant loads and
        // updates the first record.
        String entityId = InputInvoiceTypeEnum.getEntity(this.invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceNo = invoiceJson.getString("invoiceNo");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id",
                new QFilter[]{tenantFilter, invoiceNoFilter});
        DynamicObject invDynObj;
        if (null == idObject) {
            // A new record gets the current tenant and a serial number; a loaded record keeps both
            // as stored, since neither is set on that path.
            invDynObj = BusinessDataServiceHelper.newDynamicObject(entityId);
            invDynObj.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invDynObj);
        } else {
            invDynObj = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invDynObj;
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Place conversion is active only when the recognition setting is empty or names the
        // AwsRecognitionService class, and the convertplace setting is "1".
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        boolean isAwsRecognition = kd.bos.util.StringUtils.isEmpty(recognitionImplStr) || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        if (isAwsRecognition && isConvertPlace) {
            //转换地址
            InvoiceCollectService collectService = new InvoiceCollectService();
            // Runs before the base mapping, so any change it makes to invoiceJson is seen by the
            // base and by every later read in this method.
            collectService.convertPlace(invoiceJson);
        }
        super.setMainFieldValue(invoiceJson, dynamicObject);

        Date tkrq = getIssueDate(invoiceJson);
        // Set after the base call, so this issue date replaces any invoice_date the base wrote.
        setInvoiceDate(tkrq, dynamicObject, "invoice_date");

        dynamicObject.set("total_tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount"));

        // 发票状态
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
        if(StringUtils.isNotEmpty(invoiceStateByCN)){
            invoiceStatus = invoiceStateByCN;
        }
        dynamicObject.set("invoice_status", invoiceStatus);

        // The buyer name and tax number are always overwritten, while the seller fields below are
        // gated by canUpdateData.
        dynamicObject.set("buyer_name", getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName"));
        String purchaserUnifiedSocialCreditCode = invoiceJson.getString("purchaserUnifiedSocialCreditCode");
        if (StringUtils.isEmpty(purchaserUnifiedSocialCreditCode)) {
            purchaserUnifiedSocialCreditCode = invoiceJson.getString("buyerTaxNo");
        }
        dynamicObject.set("buyer_tax_no", purchaserUnifiedSocialCreditCode);
        String sellerName = invoiceJson.getString("sellerName");
        if (StringUtils.isEmpty(sellerName)) {
            sellerName = invoiceJson.getString("salerName");
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), sellerName)) {
            dynamicObject.set("saler_name", sellerName);
        }
        String salesUnitCode = invoiceJson.getString("salesUnitCode");
        if (StringUtils.isEmpty(salesUnitCode)) {
            salesUnitCode = invoiceJson.getString("salerTaxNo");
        }
        // The seller tax number falls back from salesUnitCode to salerTaxNo and then to salerIdNo;
        // the type-specific record's sales_unit_code uses only the first two.
        if (StringUtils.isEmpty(salesUnitCode)) {
            salesUnitCode = invoiceJson.getString("salerIdNo");
        }

        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), salesUnitCode)) {
            dynamicObject.set("saler_tax_no", salesUnitCode);
        }
    }

}
