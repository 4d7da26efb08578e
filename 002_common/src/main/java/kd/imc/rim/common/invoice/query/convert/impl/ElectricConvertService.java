/*
 * Converts a stored electronic invoice record into the camelCase JSON result for invoice queries,
 * for the invoice type passed to the constructor. setMainField adds status, deduction, remark,
 * proxy, source, risk and line-item fields; which deduction fields appear depends on whether the
 * type matches the electronic special or electronic ordinary code. setDetailField adds the invoice
 * number, seller, buyer and amount fields, and derives a "type" flag from the sign of the total
 * amount. Both methods call the inherited version first and then write to the same result object.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 电子发票转换类
 *
 */
public class ElectricConvertService extends InvoiceConvertService {

    public ElectricConvertService(Long invoiceType) {
        // The invoice type chosen here is compared in setMainField to select the deduction fields.
        // A type matching neither electronic code gets none of them.
        this.invoiceType = invoiceType;
    }

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);

        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
            result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
            result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
            result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
            result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            // For ordinary invoices, transportDeduction is shown only while the invoice has no
            // agricultural handling status and its authenticate flag is not a select status.
            result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
            result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
            if (StringUtils.isNotEmpty(DynamicObjectUtil.fieldToString(fileObject.get("agric_handle_status")))
                    || DeductionConstant.isSelectStatus(DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")))) {
                // When either condition holds, the inherited deduction data replaces the transport
                // deduction view, so transportDeduction is removed again.
                setDeductionData(result, fileObject);
                result.remove("transportDeduction");
            }
        }
        //基础信息相关字段
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        String deductionFlag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        if (StringUtils.isEmpty(deductionFlag)) {
            deductionFlag = "0";
        }
        result.put("deductionFlag", deductionFlag);
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        //若发票备注中含有代开发票税务机构名称或代码则标记为代开
        String remark = result.getString("remark");
        // When the remark names a proxy-issuing tax authority, proxyMark is forced to "1",
        // overriding the stored proxy_mark.
        if (StringUtils.isNotEmpty(remark)
                && (remark.contains("代开发票税务机构名称") || remark.contains("代开发票税务机构代码"))) {
            result.put("proxyMark", "1");
        }

        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));

        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        // 发票来源
        String invoiceSource = DeductionUtils.convertInvoiceSource(DynamicObjectUtil.fieldToString(fileObject.get("invoice_source")));
        result.put("invoiceSource", invoiceSource);
        // 风险等级
        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level")));
        result.put("invoiceRiskLevel", invoiceRiskLevel);
        // deductionPurpose is read back from result, so it must be written earlier, either by the
        // special-invoice branch or by the inherited calls. Otherwise notDeductibleType is never
        // added.
        if ("2".equals(result.getString("deductionPurpose"))) {
            result.put("notDeductibleType", DynamicObjectUtil.fieldToString(fileObject.get("not_deductible_type")));
        }

        //项目
        List<Map<String, String>> items = new ArrayList<>(8);
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<>(16);
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                // The unit price and quantity patterns allow up to sixteen fraction digits. The
                // tax rate pattern allows up to three.
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.################"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
                // An empty discount type is reported as "0".
                if (StringUtils.isEmpty(discountType)) {
                    discountType = "0";
                }
                item.put("discountType", discountType);
                item.put("preferentialPolicy", DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
                item.put("vatException", DynamicObjectUtil.fieldToString(map.get("vat_exception")));
                item.put("versionNo", DynamicObjectUtil.fieldToString(map.get("version_no")));
                item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
                items.add(item);
            }
        }
        // 发票项目数据
        result.put("items", items);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        //发票号码
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        //开票日期
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("salerType", DynamicObjectUtil.fieldToString(fileObject.get("saler_type")));

        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
        result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));

        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        // taxAmount comes from total_tax_amount, while amount is taken from invoice_amount.
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        String totalAmount = DynamicObjectUtil.fieldToString(fileObject.get("total_amount"));
        // A negative total marks the invoice as type "1". For example, "-100.00" gives "1", while
        // "0", "100.00" or an empty total give "0". A non-empty total that is not numeric makes
        // the BigDecimal constructor throw NumberFormatException.
        if (StringUtils.isNotEmpty(totalAmount) && new BigDecimal(totalAmount).compareTo(BigDecimal.ZERO) < 0) {
            result.put("type", "1");
        } else {
            result.put("type", "0");
        }
    }
}
