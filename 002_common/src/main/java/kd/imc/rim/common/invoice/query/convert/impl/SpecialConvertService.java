/*
 * Turns one raw special-invoice record, a map keyed by snake_case column names, into the camelCase
 * fields of a JSON query result, on top of the inherited conversion. setMainField adds
 * verification, authentication and deduction state. It defaults an empty deduction flag to "0",
 * maps source and risk level through DeductionUtils, and adds the not-deductible type only for
 * deduction purpose "2". setDetailField copies the invoice header, seller and buyer details,
 * amounts and signatories, then builds the item rows. Unlike the amount handling with a currency
 * format, amounts here are copied without a number pattern; only price, quantity, rate and tax
 * period get patterns.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class SpecialConvertService extends InvoiceConvertService {

    /**
     * The super call comes first, so the keys written here replace any the parent wrote under the
     * same names. The later check on deductionPurpose reads the value stored a few lines earlier,
     * so that put must stay ahead of it.
     */
    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("etaxInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("electronic_no")));
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        // The tax period is rendered with the year-month pattern, for example as 2023-07, so no
        // day part is shown.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // The page number from the record is exposed under the name fileIndex.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

        // 抵扣标记 发票来源 发票风险等级
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // An empty deduction flag becomes "0", so deductionFlag is never empty in the result.
        if(StringUtils.isEmpty(deduction_flag)){
            deduction_flag ="0";
        }
        result.put("deductionFlag", deduction_flag);

        // Source and risk level are not copied raw. Each string value is passed through its
        // DeductionUtils converter, and the converted value is stored.
        String invoiceSource = DeductionUtils.convertInvoiceSource(DynamicObjectUtil.fieldToString(fileObject.get("invoice_source")));
        result.put("invoiceSource", invoiceSource);

        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level")));
        result.put("invoiceRiskLevel", invoiceRiskLevel);

        // The not-deductible type is added only when the deduction purpose just stored is exactly
        // "2". For any other purpose, including an empty one, the key is left out.
        if ("2".equals(result.getString("deductionPurpose"))) {
            result.put("notDeductibleType", DynamicObjectUtil.fieldToString(fileObject.get("not_deductible_type")));
        }

    }

    /**
     * Header fields come first, then seller, buyer, amounts and signatories, and finally the item
     * rows. Amounts are copied as plain strings with no number pattern.
     */
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("invoiceMoney", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));//不含税金额
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));

        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));

        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
        result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));

        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // The amount written in Chinese characters is never derived here; the key is always
        // present with an empty value.
        result.put("totalAmountCn", "");
        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("salerType", DynamicObjectUtil.fieldToString(fileObject.get("saler_type")));
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        // setProxyMark is given only result, so whatever it uses has to be in result already; that
        // is why proxyMark is stored on the line before.
        setProxyMark(result);
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));

        //明细信息
        List<Map<String, String>> items = new ArrayList<>(8);
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if (!CollectionUtils.isEmpty(list)) {
            for(Map<String, Object> map:list) {
                Map<String, String> item = new HashMap<>(16);
                //货物名称,单价,件数,税率,单位,金额,规格型号,税额,商品编号,零税标识，折扣行性质,优惠政策标识,增值税特殊管理,版本号,明细序号
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                // Price and quantity allow up to sixteen fraction digits, so fine unit prices are
                // not cut short. Tax rate allows up to three.
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.################"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));//单位
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));//不含税金额
                item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));//规格型号
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));//税额
                item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));//商品编码
                item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));//零税率标识
                String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
                // An empty discount type is stored as "0", so every item row has a non-empty
                // discountType.
                if(StringUtils.isEmpty(discountType)){
                    discountType ="0";
                }
                item.put("discountType", discountType);//折扣行性质
                item.put("preferentialPolicy", DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
                item.put("vatException", DynamicObjectUtil.fieldToString(map.get("vat_exception")));
                item.put("versionNo", DynamicObjectUtil.fieldToString(map.get("version_no")));
                item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
                items.add(item);
            }
        }
        // The items key is always set, even when the record has no rows, in which case it holds an
        // empty list.
        result.put("items", items);
        if ("4".equals(getResource())) {

        }
    }
}
