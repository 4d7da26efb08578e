/*
 * Turns one stored ordinary invoice record, a map keyed by snake_case column names, into the
 * camelCase JSON result on top of InvoiceConvertService. setMainField adds status, file, tax
 * period and deduction fields, and passes the source and risk level codes through DeductionUtils
 * conversions. It calls setDeductionData when an agricultural handling status or an accepted
 * authentication flag is present. setDetailField adds header, party, amount and original invoice
 * fields, sets a blockchain flag for the ordinary electronic type, always writes an item list and
 * normalizes the purchase ticket mark. Both overrides call the superclass first and then overwrite
 * keys on the same JSONObject.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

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
import kd.imc.rim.common.utils.InvoiceConvertUtils;

public class OrdinaryConvertService extends InvoiceConvertService{

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Runs first so the keys written below take precedence over any the superclass sets under
        // the same names.
        super.setMainField(result, fileObject);
        //查验状态
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("etaxInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("electronic_no")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // fileIndex is filled from the page_no column.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        //税款所属期
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));

        //有效税额
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));

        //抵扣标志
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // Blank deduction flags become "0", the same default the general converter uses.
        if(StringUtils.isEmpty(deduction_flag)) {
        	deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        
        //发票来源 转换
        String invoiceSource = DeductionUtils.convertInvoiceSource(DynamicObjectUtil.fieldToString(fileObject.get("invoice_source")));
        result.put("invoiceSource", invoiceSource);
        
        //风险等级 转换
        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level")));
        result.put("invoiceRiskLevel", invoiceRiskLevel);
        
        // Deduction data is loaded when either an agricultural handling status is non-empty or
        // DeductionConstant.isSelectStatus accepts the authenticate flag. Both values are read
        // straight from fileObject.
        if(
        		StringUtils.isNotEmpty(DynamicObjectUtil.fieldToString(fileObject.get("agric_handle_status"))) || 
        		DeductionConstant.isSelectStatus(DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")))
        	) {
        	setDeductionData(result, fileObject);
        	// The removal comes after setDeductionData, so transportDeduction is absent from the
        	// result in this case even if that call writes it.
        	result.remove("transportDeduction");
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // The superclass runs first because invoiceType, which is read below to choose the
        // blockchain check, is taken from result.
        super.setDetailField(result, fileObject);
        //发票代码
        String invoiceCode = DynamicObjectUtil.fieldToString(fileObject.get("invoice_code"));
        result.put("invoiceCode", invoiceCode);
        //发票号码
        String invoiceNo = DynamicObjectUtil.fieldToString(fileObject.get("invoice_no"));
        result.put("invoiceNo", invoiceNo);
        //区块链
        String awsInvoiceType = result.getString("invoiceType");
        // Only the ordinary electronic type gets a blockChain key, and unlike the general
        // converter, only isBlockChainType decides it. Other types get no blockChain entry.
        if(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType().equals(awsInvoiceType)){
            boolean isBlockChain = InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
            result.put("blockChain", isBlockChain ? "1" : "0");
        }
        //开票日期
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // invoice_amount feeds three keys (invoiceAmount, invoiceMoney and amount), so all three
        // carry the same value. totalAmount comes separately from total_amount.
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("invoiceMoney", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        //校验码
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        //销方信息
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        //购方信息
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
        result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));
        //金额、税额、总金额、大写总金额
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // The amount-in-words field is always sent as an empty string rather than derived from
        // totalAmount.
        result.put("totalAmountCn", "");
        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        //销售方类型、代开标志
        result.put("salerType", DynamicObjectUtil.fieldToString(fileObject.get("saler_type")));
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        // Called only after salerType and proxyMark are stored, so result already holds both when
        // it runs.
        this.setProxyMark(result);

        //开票人、复核人、收款人
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));

        //作废日期、机器编号、原发票号、原发票代码、发票类型
        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));


        //设置新字段
        List<Map<String, String>> items = new ArrayList<>(8);
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if(!CollectionUtils.isEmpty(list)){
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<>(16);
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                // Quantity here allows up to 16 fraction digits, the same as unit price, while tax
                // rate keeps at most 3.
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.################"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                String goodsCode = DynamicObjectUtil.fieldToString(map.get("goods_code"));
                item.put("goodsCode", goodsCode);
                item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                //折扣行
                // discount_type
                String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
                // Lines without a discount type are marked "0" so every item carries a value.
                if(StringUtils.isEmpty(discountType)) {
                	discountType = "0";
                }
                item.put("discountType", discountType);
                //优惠政策标识
                item.put("preferentialPolicy",  DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
                // vat_exception
                item.put("vatException", DynamicObjectUtil.fieldToString(map.get("vat_exception")));
                // version_no
                item.put("versionNo", DynamicObjectUtil.fieldToString(map.get("version_no")));
                // seq is copied as it stands, so item order in the output follows the source list,
                // not seq.
                item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
                items.add(item);
            }
        }
        result.put("items", items);
        
        // purchaseTicket defaults to "0", and a source mark of "1" or "2" is collapsed to "1". For
        // example, "2" becomes "1", while an empty or any other value stays "0".
        result.put("purchaseTicket","0");
        String purchaseTicket = DynamicObjectUtil.fieldToString(fileObject.get("purchase_ticket"));//购车发票印章标志
        if("1".equals(purchaseTicket) || "2".equals(purchaseTicket)){//汽车1/船票2,默认是0普通的
            result.put("purchaseTicket","1");
        }

        if ("4".equals(getResource())){}
    }
}
