/*
 * Fills an electronic invoice DynamicObject from incoming JSON. setInvoiceFieldValue copies buyer,
 * seller, amount and status fields, updates account and address fields only when
 * InvoiceConvertUtils.canUpdateData allows it given prev_check_status, sets type from the sign of
 * total_amount, rebuilds the item rows and defaults tax_recorded_status. setInvoiceItemsValue
 * rebuilds the rows, skipping rows flagged by ignoreGoodsName when several are present.
 * setMainFieldValue sets main_goods_name from the first JSON item and caps remark at 1024
 * characters.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

public class ElectricSaveService extends InvoiceSaveService {

    /**
     * The base-class setters run first, so every field set below overrides whatever they wrote.
     */
    @Override
    public void setInvoiceFieldValue(JSONObject json, DynamicObject dy) {
        super.setInvoiceFieldValue(json, dy);
        super.setSpecialTypeMark(dy,json);
        //发票信息
        dy.set("buyer_name", json.getString("buyerName"));
        dy.set("buyer_tax_no", json.getString("buyerTaxNo"));
        // The account and address fields are written only when canUpdateData accepts the previous
        // check status together with the new value; otherwise the stored values remain.
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"),json.getString("buyerAccount"))) {
            dy.set("buyer_account", json.getString("buyerAccount"));
        }
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"),json.getString("buyerAddressPhone"))) {
            dy.set("buyer_address_phone", json.getString("buyerAddressPhone"));
        }
        // The amount comes from invoiceAmount when present, otherwise from amount; the tax total
        // uses the same pattern with totalTaxAmount and taxAmount.
        if(StringUtils.isNotEmpty(json.getString("invoiceAmount"))){
            dy.set("invoice_amount", json.getBigDecimal("invoiceAmount"));
        }else{
            dy.set("invoice_amount", json.getBigDecimal("amount"));
        }
        dy.set("original_invoice_no", json.getString("originalInvoiceNo"));
        setInvoiceDate(json.getDate("invoiceDate"), dy);
        dy.set("invoice_no", json.getString("invoiceNo"));
        dy.set("invoice_status", json.getString("invoiceStatus"));
        dy.set("drawer", json.getString("drawer"));
        dy.set("reviewer", json.getString("reviewer"));
        dy.set("payee", json.getString("payee"));
        dy.set("proxy_mark", json.getString("proxyMark"));
        dy.set("proxy_saler_name", json.getString("proxySalerName"));
        dy.set("proxy_saler_tax_no", json.getString("proxySalerTaxNo"));
        // Keeps at most the first 1024 characters of remark.
        dy.set("remark", StringUtils.substring(json.getString("remark"),0,1024));
        setSalerType(dy,json);
        dy.set("saler_name", json.getString("salerName"));
        dy.set("saler_tax_no", json.getString("salerTaxNo"));
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"),json.getString("salerAccount"))) {
            dy.set("saler_account", json.getString("salerAccount"));
        }
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"),json.getString("salerAddressPhone"))) {
            dy.set("saler_address_phone", json.getString("salerAddressPhone"));
        }
        dy.set("total_amount", json.getString("totalAmount"));
        if(StringUtils.isNotEmpty(json.getString("totalTaxAmount"))){
            dy.set("total_tax_amount", json.getBigDecimal("totalTaxAmount"));
        }else{
            dy.set("total_tax_amount", json.getBigDecimal("taxAmount"));
        }
        dy.set("type", json.getString("type"));
        // Overrides the type read from JSON: a total_amount of zero or more gives "0", while a
        // negative or null amount gives "1", e.g. -100.00 gives "1".
        BigDecimal totalAmount = dy.getBigDecimal("total_amount");
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            dy.set("type", "0");
        } else {
            dy.set("type", "1");
        }

        setInvoiceItemsValue(json, dy);
        // "01" is only a default, so a status already stored on a reloaded record is kept.
        if (org.apache.commons.lang3.StringUtils.isBlank(dy.getString("tax_recorded_status"))) {
            dy.set("tax_recorded_status", "01");
        }
    }

    @Override
    public void setInvoiceItemsValue(JSONObject json, DynamicObject dy) {
        // verifyMap passes the seller's tax number and name under the buyer keys to
        // VerifyUtil.isPersonInvoice.
        boolean isPurchaseTicket = false;//是否土地购票标识
        Map<String, Object> verifyMap = Maps.newHashMap();
        Long invoiceTypeIdKey = json.getLong("invoiceType");
        verifyMap.put("invoice_type", invoiceTypeIdKey);
        verifyMap.put("buyer_tax_no", json.getString("salerTaxNo"));
        verifyMap.put("buyer_name", json.getString("salerName"));
        JSONArray itemAarry = json.getJSONArray("items");
        if (itemAarry != null) {
            DynamicObjectCollection itemList = (DynamicObjectCollection)dy.get("items");
            // 存在的商品编码
            Map<String,String> goodsCodeMap = getGoodsCodeMap(itemList);
            itemList.clear();
            for (int i = 0; i < itemAarry.size(); i++) {
                JSONObject item = itemAarry.getJSONObject(i);
                // 多行明细时跳过需忽略的行
                boolean ignoreFlag = ignoreGoodsName(item.getString("goodsName"),getObject(item ,"num",BigDecimal.class),item.getString("unit"),getObject(item ,"unitPrice" ,BigDecimal.class));
                // Rows flagged by ignoreGoodsName are skipped only when there is more than one
                // row; a lone row is always kept.
                if(ignoreFlag && itemAarry.size()>1){
                    continue;
                }
                //主要货物名称
                if (i == 0) {
                    dy.set("main_goods_name", item.getString("goodsName"));
                }
                DynamicObject itemDy = itemList.addNew();
                itemDy.set("detail_amount", BigDecimalUtil.transDecimal(item.get("detailAmount")));
                itemDy.set("discount_type", item.getString("discountType"));

                // 商品编码
                setGoodsCode(itemDy,goodsCodeMap,item);

                // seq is the JSON index, so skipped rows leave gaps; keeping rows 0 and 2 gives
                // seq values 0 and 2.
                itemDy.set("seq", i);
                itemDy.set("goods_name", item.getString("goodsName"));
                itemDy.set("num", BigDecimalUtil.transDecimal(item.get("num")));
                itemDy.set("preferential_policy", item.getString("preferentialPolicy"));
                itemDy.set("spec_model", item.getString("specModel"));

                // If either value cannot be read as a number, the exception is swallowed, and a
                // failure on taxAmount also leaves tax_rate unset.
                try {
                    itemDy.set("tax_amount", item.getBigDecimal("taxAmount"));
                    itemDy.set("tax_rate", item.getBigDecimal("taxRate"));
                } catch (Exception e) {
                    //key对应值不是数字异常
                }
                itemDy.set("unit", item.getString("unit"));
                itemDy.set("unit_price", BigDecimalUtil.transDecimal(item.get("unitPrice")));
                itemDy.set("zerotaxrate_flag", item.getString("zeroTaxRateFlag"));
                itemDy.set("version_no", item.getString("versionNo"));

                // For ELECTRIC_ORDINARY, isPurchaseTicket becomes true when the tax rate equals
                // zero, the goods code is non-empty and starts with "101", and
                // VerifyUtil.isPersonInvoice returns true. The boolean names are inverted relative
                // to these conditions.
                if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceTypeIdKey) ) {
                    String goodsCode = itemDy.getString("goods_code");
                    boolean goodCodeCheck = true;
                    if (StringUtils.isNotEmpty(goodsCode)) {
                        goodCodeCheck = !goodsCode.startsWith("101");
                    }
                    BigDecimal goodTaxRate = BigDecimalUtil.transDecimal(item.getString("taxRate"));
                    boolean isZeroTaxRate = BigDecimal.ZERO.compareTo(goodTaxRate) != 0;
                    boolean isPersonInvoice = !VerifyUtil.isPersonInvoice(verifyMap);
                    if ( !isZeroTaxRate && !goodCodeCheck && !isPersonInvoice) {
                        isPurchaseTicket = true;
                    }
                }
            }
        }
    }

    /**
     * 设置主表字段值
     *
     * @param json 获取发票数据的json
     * @param dy   发票数据
     */
    @Override
    public void setMainFieldValue(JSONObject json, DynamicObject dy) {
        super.setMainFieldValue(json, dy);
        JSONArray itemAarry = json.getJSONArray("items");
        // Takes the first JSON item whether or not it was skipped when the rows were built.
        if (!CollectionUtils.isEmpty(itemAarry)) {
            JSONObject itemjson = itemAarry.getJSONObject(0);
            //主要货物名称
            dy.set("main_goods_name", itemjson.getString("goodsName"));
        }

        String remark = json.getString("remark");
        // Truncates remark to 1024 characters, matching the limit in setInvoiceFieldValue.
        if (StringUtils.isNotEmpty(remark) && remark.length() > 1024) {
            dy.set("remark", json.getString("remark").substring(0, 1024));
        } else {
            dy.set("remark", json.getString("remark"));
        }
    }


}
