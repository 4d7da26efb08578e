/*
 * Turns one raw overseas-document record, a map keyed by snake_case column names, into the
 * camelCase fields of a JSON query result, after the inherited conversion has filled its own
 * fields. setMainField adds the buyer and seller tax numbers. setDetailField reads the record's
 * currency once and turns it into a number format that every money field and item amount reuses.
 * It reads the invoice type back from result and uses it to add receipt-only seller fields and
 * invoice-only item columns. It also writes five fixed tax summary slots and the list of item
 * rows.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class OverSeaConverService extends InvoiceConvertService {

    /**
     * The inherited mapping runs first, so these two puts replace any same-named keys it may
     * already have written.
     */
    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));

    }

    /**
     * Money values are formatted with the currency's precision. Quantity and tax rate use fixed
     * patterns, and text fields are copied as strings. The two invoice-type checks decide which
     * optional fields are written.
     */
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        //查询条件设置结果字段
        Long currencyId = BigDecimalUtil.transDecimal(fileObject.get("currencyid")).longValue();
        // The precision comes from the record's currency id, and its format string is used for
        // every amount below, so all money values of one record show the same number of decimal
        // places.
        int precision = CurrencyUtils.getAmtPrecision(currencyId);
        String format = CurrencyUtils.getFormatByPrecision(precision);
        // The type string is read from result, not from fileObject, so it must already be there
        // when this method runs; nothing here sets invoiceType. Both branches compare with equals,
        // so a type that maps to neither code just skips the optional fields.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(result.getString("invoiceType"));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount"), format));
        result.put("currencyName", DynamicObjectUtil.fieldToString(fileObject.get("currency_name")));

        // City, state, telephone and title of the seller are written only for overseas receipts.
        // For other types these keys stay absent instead of being set to empty values.
        if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            result.put("salerCity", DynamicObjectUtil.fieldToString(fileObject.get("saler_city")));
            result.put("salerState", DynamicObjectUtil.fieldToString(fileObject.get("saler_state")));
            result.put("salerTelephone", DynamicObjectUtil.fieldToString(fileObject.get("saler_telephone")));
            result.put("invoiceTitle", DynamicObjectUtil.fieldToString(fileObject.get("invoice_title")));
        }

        //公共字段
        result.put("dueDate", DynamicObjectUtil.fieldToString(fileObject.get("due_date")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("orderNo", DynamicObjectUtil.fieldToString(fileObject.get("order_no")));
        result.put("purchaseOrderNumber", DynamicObjectUtil.fieldToString(fileObject.get("purchaseOrderNumber")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // The id is stored as a number, not a string. The currency number is added only when the
        // id is positive and the bd_currency record is found in the cache, so a zero id or a
        // failed lookup leaves currencyNumber out.
        result.put("currencyId", currencyId);
        if (currencyId > 0L) {
            DynamicObject bdCurrency = BusinessDataServiceHelper.loadSingleFromCache(
                    currencyId, "bd_currency");
            if (bdCurrency != null) {
                result.put("currencyNumber", bdCurrency.getString("number"));
            }
        }
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("paymentType", DynamicObjectUtil.fieldToString(fileObject.get("payment_type")));
        result.put("country", DynamicObjectUtil.fieldToString(fileObject.get("country")));
        result.put("salerAddress", DynamicObjectUtil.fieldToString(fileObject.get("saler_address")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("deliveryDate", DynamicObjectUtil.fieldToString(fileObject.get("delivery_date")));
        result.put("deliverNoteNumber", DynamicObjectUtil.fieldToString(fileObject.get("deliver_note_number")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount"), format));

        // 汇总
        result.put("taxType1", DynamicObjectUtil.fieldToString(fileObject.get("tax_type1")));
        result.put("taxRate1", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate1")));
        result.put("taxAmount1", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount1"), format));
        result.put("invoiceAmount1", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount1"), format));
        result.put("taxType2", DynamicObjectUtil.fieldToString(fileObject.get("tax_type2")));
        result.put("taxRate2", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate2")));
        result.put("taxAmount2", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount2"), format));
        result.put("invoiceAmount2", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount2"), format));
        result.put("taxType3", DynamicObjectUtil.fieldToString(fileObject.get("tax_type3")));
        result.put("taxRate3", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate3")));
        result.put("taxAmount3", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount3"), format));
        result.put("invoiceAmount3", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount3"), format));
        result.put("taxType4", DynamicObjectUtil.fieldToString(fileObject.get("tax_type4")));
        result.put("taxRate4", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate4")));
        result.put("taxAmount4", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount4"), format));
        result.put("invoiceAmount4", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount4"), format));
        result.put("taxType5", DynamicObjectUtil.fieldToString(fileObject.get("tax_type5")));
        result.put("taxRate5", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate5")));
        result.put("taxAmount5", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount5"), format));
        result.put("invoiceAmount5", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount5"), format));

        //明细信息
        List<Map<String, String>> items = new ArrayList<>(8);
        // The item rows are plain maps under the key "items". Each one becomes a new string-valued
        // map, and the rows keep the order of the source list.
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if (!CollectionUtils.isEmpty(list)) {
            for(Map<String, Object> map:list) {
                Map<String, String> item = new HashMap<>(16);
                item.put("line", DynamicObjectUtil.fieldToString(map.get("line")));
                // Goods code and specification are included only for overseas invoices, so receipt
                // rows have fewer keys.
                if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
                    item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                    item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                }
                item.put("netPrice", DynamicObjectUtil.fieldToString(map.get("net_price"), format));
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), format));
                // Quantity allows up to ten fraction digits and tax rate up to three, independent
                // of the currency precision that is applied to the price and amount columns.
                item.put("num",
                        DynamicObjectUtil.fieldToString(map.get("num"), "#0.##########"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount"), format));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount"), format));
                items.add(item);
            }
        }
        // Set even when the record has no item rows, so callers always find an items list,
        // possibly empty.
        result.put("items", items);
    }
}
