/*
 * Maps an overseas invoice, given as a JSON object, onto a platform data entity and finds the
 * entity it should be written into. getInvoiceDynamicObject either loads the record that matches
 * tenant, invoice number, invoice day and seller name, or creates a new one that carries the
 * tenant and a serial number. setInvoiceFieldValue runs the inherited mapping, overwrites the
 * header fields, resolves the currency and ends by rebuilding the line items through
 * setInvoiceItemsValue. setMainFieldValue writes only amounts, number, date and currency id,
 * getBillNo derives the bill number from the invoice number, and getLockKey supplies no lock key.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclass of InvoiceSaveService whose overrides use its inherited helpers getObject,
 * subStringByLength and setSerialNo and its inherited invoiceType field.
 */
public class OverSeaSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // The parent mapping runs first, so any field it sets that is also set below ends up with
        // the value written here.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);

        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));//发票号码
        // Amounts are read through getObject as BigDecimal, while the numbered tax rate and tax
        // amount fields further down are stored as the raw JSON strings.
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));//金额
        dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));//税额

        dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));//金额拼接税额
        // Free-text buyer and seller fields go through subStringByLength with a per-field limit
        // (300 for address, 250 for account, 150 for names, 500 for country); the other strings
        // are stored as received.
        dynamicObject.set("buyer_address", subStringByLength(invoiceJson.getString("buyerAddress"), 300)); // 地址、电话
        dynamicObject.set("buyer_account", subStringByLength(invoiceJson.getString("buyerAccount"), 250)); // 开户行及账号
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo")); //获取纳税人识别号

        dynamicObject.set("saler_address", subStringByLength(invoiceJson.getString("salerAddress"), 300)); // 地址、电话
        dynamicObject.set("saler_account", subStringByLength(invoiceJson.getString("salerAccount"), 250)); // 开户行及账号

        dynamicObject.set("country", subStringByLength(invoiceJson.getString("country"), 500));//国别/地区
        dynamicObject.set("purchase_order_number", invoiceJson.getString("purchaseOrderNumber"));//采购单号
        dynamicObject.set("delivery_date", invoiceJson.getDate("deliveryDate"));//交货日期
        dynamicObject.set("deliver_note_number", invoiceJson.getString("deliverNoteNumber"));//交货单号
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));  //获取开票日期
        dynamicObject.set("due_date", invoiceJson.getDate("dueDate")); //到期日期

        dynamicObject.set("buyer_name", subStringByLength(invoiceJson.getString("buyerName"), 150));
        dynamicObject.set("saler_name", subStringByLength(invoiceJson.getString("salerName"), 150));
        dynamicObject.set("order_no", invoiceJson.getString("orderNo"));

        dynamicObject.set("remark", invoiceJson.getString("remark")); //获取备注
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo")); //获取纳税人识别号

        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("payment_type", invoiceJson.getString("paymentType"));//交款方式

        // Five numbered tax groups follow one pattern: type, rate and amount as strings, then the
        // matching invoiceAmountN as BigDecimal.
        dynamicObject.set("tax_type1", invoiceJson.getString("taxType1"));//增值税缴款类型
        dynamicObject.set("tax_rate1", invoiceJson.getString("taxRate1"));//增值税税率
        dynamicObject.set("tax_amount1", invoiceJson.getString("taxAmount1"));//增值税税额

        dynamicObject.set("invoice_amount1", getObject(invoiceJson, "invoiceAmount1", BigDecimal.class)); //金额拼接税额1


        dynamicObject.set("tax_type2", invoiceJson.getString("taxType2"));//其他税缴款类型2
        dynamicObject.set("tax_rate2", invoiceJson.getString("taxRate2"));//其他税率2
        dynamicObject.set("tax_amount2", invoiceJson.getString("taxAmount2"));//其他税额2

        dynamicObject.set("invoice_amount2", getObject(invoiceJson, "invoiceAmount2", BigDecimal.class)); //金额拼接税额2

        dynamicObject.set("tax_type3", invoiceJson.getString("taxType3"));//其他税缴款类型3
        dynamicObject.set("tax_rate3", invoiceJson.getString("taxRate3"));//其他税率3
        dynamicObject.set("tax_amount3", invoiceJson.getString("taxAmount3"));//其他税额3

        dynamicObject.set("invoice_amount3", getObject(invoiceJson, "invoiceAmount3", BigDecimal.class)); //金额拼接税额3

        dynamicObject.set("tax_type4", invoiceJson.getString("taxType4"));//其他税缴款类型4
        dynamicObject.set("tax_rate4", invoiceJson.getString("taxRate4"));//其他税率4
        dynamicObject.set("tax_amount4", invoiceJson.getString("taxAmount4"));//其他税额4

        dynamicObject.set("invoice_amount4", getObject(invoiceJson, "invoiceAmount4", BigDecimal.class)); //金额拼接税额4

        dynamicObject.set("tax_type5", invoiceJson.getString("taxType5"));//其他税缴款类型5
        dynamicObject.set("tax_rate5", invoiceJson.getString("taxRate5"));//其他税率5
        dynamicObject.set("tax_amount5", invoiceJson.getString("taxAmount5"));//其他税额5

        dynamicObject.set("invoice_amount5", getObject(invoiceJson, "invoiceAmount5", BigDecimal.class)); //金额拼接税额5

        // The currency id arrives as a string and is converted through BigDecimalUtil.transDecimal
        // before taking its long value; for example "2" gives 2 and takes the id branch, while a
        // value that converts to 0 or less falls through to the lookup by currencyName.
        Long currencyId = BigDecimalUtil.transDecimal(invoiceJson.getString("currencyId")).longValue();
        if (currencyId > 0) {
            dynamicObject.set("currencyid", currencyId);
            // With a known id, the display name is taken from the cached bd_currency record.
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            dynamicObject.set("currency_name", currency.get("name"));
        } else {
            if (StringUtils.isNotEmpty(invoiceJson.getString("currencyName"))) {
                // Without a positive id, currencyName is matched against either the currency
                // number or its name, and the single bd_currency row returned supplies id and
                // name; if nothing matches, neither currency field is touched here.
                QFilter filter =
                        new QFilter("number", QCP.equals, invoiceJson.getString("currencyName"))
                                .or("name", QCP.equals, invoiceJson.getString("currencyName"));
                DynamicObject obj =
                        QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[] {filter});
                if (obj != null) {
                    // The resolved id is also written back into invoiceJson under the key
                    // currencyid, so code that reads the JSON after this call sees it.
                    invoiceJson.put("currencyid", obj.get("id"));
                    dynamicObject.set("currencyid", obj.get("id"));
                    dynamicObject.set("currency_name", obj.get("name"));
                }
            }
        }
        // Items are rebuilt last, after all header fields are set.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    /**
     * Writes only a header subset (amounts, invoice number, invoice date, currency id) on top of
     * the parent's main fields, with invoice_code forced to an empty string; unlike
     * setInvoiceFieldValue it resolves no currency name.
     */
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);

        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));//金额
        dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));//税额
        //发票号码
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));//发票号码
        // 发票代码
        dynamicObject.set("invoice_code", "");    //  发票代码
        //日期
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));  //获取开票日期
        //合计金额，含税
        dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));//金额拼接税额

        // The currency id is copied only when it converts to a positive number; otherwise
        // currencyid keeps the value it already had.
        Long currencyId = BigDecimalUtil.transDecimal(invoiceJson.getString("currencyId")).longValue();
        if (currencyId > 0) {
            dynamicObject.set("currencyid", currencyId);
        }
    }

    /**
     * Finds an existing record of the entity mapped from invoiceType for the current tenant, or
     * creates one, so the caller gets either a loaded or a fresh object.
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();

        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        // 发票号码
        String invoiceNo = invoiceJson.getString("invoiceNo");
        // 日期
        Date invoiceDate = invoiceJson.getDate("invoiceDate");
        QFilter filter1 = new QFilter("invoice_no", QCP.equals, invoiceNo);
        // filter2 and filter3 stay null when the JSON has no invoice date or an empty seller name.
        QFilter filter2 = null;
        if (invoiceDate != null) {
            invoiceDate = DateUtils.trunc(invoiceDate);
            // The date range runs from the truncated invoice date up to, but not including, one
            // day later, so records match on the day regardless of time.
            filter2 = new QFilter("invoice_date", QCP.large_equals, invoiceDate);
            filter2.and(new QFilter("invoice_date", QCP.less_than, DateUtils.addDay(invoiceDate, 1)));
        }
        String salerName = invoiceJson.getString("salerName");
        QFilter filter3 = null;
        if (StringUtils.isNotEmpty(salerName)) {
            filter3 = new QFilter("saler_name", QCP.equals, salerName);
        }

        // Only the id is queried here; the full record is loaded afterwards with loadSingle.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, filter1, filter2, filter3});

        DynamicObject invoiceDynamicObject = null;
        if (null == idObject) {
            // A new record gets the tenant number and, through setSerialNo, its serial number; a
            // loaded record keeps its stored values for both.
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    /**
     * Replaces the items collection with one row per element of the JSON items array, in array
     * order.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {

        JSONArray items = invoiceJson.getJSONArray("items");
        // With no items array in the JSON the existing rows are kept untouched, while an empty
        // array clears them all.
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            collection.clear(); // 数据重复录入时，需要清空
            for (int i = 0; i < items.size(); i++) {

                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();

                itemObject.set("line", itemJson.getString("line"));//行号
                itemObject.set("goods_code", itemJson.getString("goodsCode"));//物品代码
                itemObject.set("goods_name", itemJson.getString("goodsName"));//物品名称

                itemObject.set("sales_order_number", itemJson.getString("salesOrderNumber"));//销售订单号
                itemObject.set("po_number", itemJson.getString("poNumber"));//PO单号

                itemObject.set("spec_model", itemJson.getString("specModel"));//规格型号
                itemObject.set("unit", itemJson.getString("unit"));//单位
                itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));//数量
                itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));//单价
                itemObject.set("net_price", getObject(itemJson, "netPrice", BigDecimal.class));//净价
                itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));//金额
                // tax_rate and tax_type are stored as strings, while the numeric item fields go
                // through getObject as BigDecimal.
                itemObject.set("tax_rate", itemJson.getString("taxRate"));//税率
                itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));//税额
                itemObject.set("tax_type", itemJson.getString("taxType"));//缴款类型
                itemObject.set("discount_amount", getObject(itemJson, "discountAmount", BigDecimal.class));//金额折扣额

                itemObject.set("ext_item", itemJson.getString("extItem"));//扩展信息


            }
        }
    }

    /**
     * Returns no lock key for this invoice type.
     */
    @Override
    public String getLockKey(JSONObject invoiceJson) {
        return null;
    }

    /**
     * The bill number is "30-" plus the invoice number cut to at most 20 characters; a
     * 25-character number keeps its first 20, giving a 23-character bill number, and a null number
     * becomes "30-null" through string concatenation.
     */
    @Override
    public String getBillNo(JSONObject invoiceJson) {
        String invoiceNo = invoiceJson.getString("invoiceNo");
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() > 20) {
            invoiceNo = invoiceNo.substring(0, 20);
        }
        return "30-" + invoiceNo;
    }
}
