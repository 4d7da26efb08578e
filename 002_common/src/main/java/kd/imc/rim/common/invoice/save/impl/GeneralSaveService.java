/*
 * Maps a general invoice's JSON onto its stored DynamicObject, and finds or creates that object.
 * setInvoiceFieldValue runs the parent mapping and copies the header fields. For the
 * GENERAL_ELECTRON type it also rebuilds the item rows through setInvoiceItemsValue.
 * setMainFieldValue does a smaller update: the buyer tax number and, for that same type, the
 * remark. getInvoiceDynamicObject handles the ROAD_BRIDGE type itself, keyed by tenant, invoice
 * number and either invoice code or exit value, and hands every other type to the parent.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

public class GeneralSaveService extends InvoiceSaveService {

    /**
     * 设置基本字段数据库对象的值
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        // The buyer tax number goes through subString with a limit of 20 here and again in
        // setMainFieldValue, so both write paths store it the same way.
        dynamicObject.set("buyer_tax_no", subString(invoiceJson.getString("buyerTaxNo"), 20));
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("entrance", invoiceJson.getString("entrance"));
        dynamicObject.set("exit", invoiceJson.getString("exit"));
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
        dynamicObject.set("place", invoiceJson.getString("place"));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
        dynamicObject.set("reviewer", invoiceJson.getString("reviewer"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("time", invoiceJson.getString("time"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        // 只有发票类型为增值税电子普通发票 才设置发票明细
        if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceJson.getLong("invoiceType"))) {
            setInvoiceItemsValue(invoiceJson, dynamicObject);
        }
    }

    /**
     * 设置发票明细信息
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // A missing items array leaves the stored rows as they are. An empty array clears them and
        // adds nothing.
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            // 清空明细前先取出原有明细的商品编码
            Map<String, String> nameMap = getGoodsCodeMap(collection);
            // Rows are rebuilt from scratch on every call, so repeated saves do not pile up
            // duplicate items.
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);

                boolean ignoreFlag = ignoreGoodsName(itemJson.getString("goodsName"),
                        getObject(itemJson, "num", BigDecimal.class), itemJson.getString("unit"),
                        getObject(itemJson, "unitPrice", BigDecimal.class));
                // A row flagged by ignoreGoodsName is dropped only when the array has more than
                // one entry, so a lone item is always kept. For example, with three items where
                // index 1 is flagged, rows with seq 0 and 2 are stored.
                if (ignoreFlag && items.size() > 1) {
                    continue;
                }
                DynamicObject itemObject = collection.addNew();
                itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));
                // seq is the JSON index, not the row's position in the collection, so skipped rows
                // leave gaps in the sequence.
                itemObject.set("seq", i);

                // The goods code comes from setGoodsCode using the map read before clearing, not
                // straight from the item JSON.
                setGoodsCode(itemObject, nameMap, itemJson);

                itemObject.set("goods_name", itemJson.getString("goodsName"));
                itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));
                itemObject.set("spec_model", itemJson.getString("specModel"));
                itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));
                itemObject.set("tax_rate", getObject(itemJson, "taxRate", BigDecimal.class));
                itemObject.set("unit", itemJson.getString("unit"));
                itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));
                itemObject.set("zerotaxrate_flag", itemJson.getString("zeroTaxRateFlag"));
            }
        }
    }

    /**
     * 设置发票主信息
     * 
     * @param invoiceJson
     * @param dynamicObject
     */
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // After the parent's main fields, only the buyer tax number is always rewritten. The
        // remark depends on the type check below.
        super.setMainFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("buyer_tax_no", subString(invoiceJson.getString("buyerTaxNo"), 20));
        // 只有发票类型为增值税电子普通发票 才设置备注
        if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceJson.getLong("invoiceType"))) {
            dynamicObject.set("remark", invoiceJson.getString("remark"));
        }
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // invoiceType is an inherited field, not read from invoiceJson. Only ROAD_BRIDGE invoices
        // use the lookup below.
        if (!InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            return super.getInvoiceDynamicObject(invoiceJson);
        }
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoiceNo"));
        // The second key prefers the invoice code. When that is empty the exit value is matched
        // instead, and when both are empty this filter stays null.
        QFilter invoiceCodeFilter = null;
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
            invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceJson.getString("invoiceCode"));
        } else if (StringUtils.isNotEmpty(invoiceJson.getString("exit"))) {
            invoiceCodeFilter = new QFilter("exit", "=", invoiceJson.getString("exit"));
        }
        QFilter[] qFilters = new QFilter[] {tenantFilter, invoiceCodeFilter, invoiceNoFilter};
        // Only the id is queried. A hit is then loaded in full with loadSingle. A miss yields a
        // new object keyed by tenant, code and number, with a serial number from setSerialNo.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", qFilters);
        DynamicObject invoiceDynamicObject = null;
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            // The invoice code is copied even when it is empty. The exit value used in the lookup
            // is not set here; setInvoiceFieldValue writes it.
            invoiceDynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
            invoiceDynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

}
