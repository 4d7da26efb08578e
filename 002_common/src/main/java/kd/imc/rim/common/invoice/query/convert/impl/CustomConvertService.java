/*
 * Maps a stored customs payment record onto the invoice-query JSON result, extending the shared
 * converter. setMainField adds status and file fields to the parent's main fields and then calls
 * the inherited setDeductionData. setDetailField adds the payer, declaration, treasury and
 * shipment fields and rebuilds the goods lines under "items". The invoice number, buyer name,
 * buyer tax number and taxAmount are copies of result keys, so each copy must follow the put it
 * reads.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 海关进口增值税专用缴款书转换：缴款书号码作为发票号码，税款金额作为价税合计
 */
public class CustomConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Parent main fields come first; the status and file keys below are added to them or
        // overwrite same-named keys.
        super.setMainField(result, fileObject);
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("manageStatus", DynamicObjectUtil.fieldToString(fileObject.get("manage_status")));
        // setDeductionData runs last, after every main key of this method is in result.
        setDeductionData(result, fileObject);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("customDeclarationNo", DynamicObjectUtil.fieldToString(fileObject.get("custom_declaration_no")));
        // invoiceNo mirrors customDeclarationNo, read back from result, so it must follow that
        // put.
        result.put("invoiceNo", result.getString("customDeclarationNo"));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("deptName", DynamicObjectUtil.fieldToString(fileObject.get("dept_name")));
        result.put("deptTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("dept_tax_no")));
        // The paying department doubles as the buyer: buyerName and buyerTaxNo copy deptName and
        // deptTaxNo.
        result.put("buyerName", result.getString("deptName"));
        result.put("buyerTaxNo", result.getString("deptTaxNo"));
        result.put("secondDeptName", DynamicObjectUtil.fieldToString(fileObject.get("second_dept_name")));
        result.put("secondDeptTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("second_dept_tax_no")));
        result.put("deptAccount", DynamicObjectUtil.fieldToString(fileObject.get("dept_account")));
        result.put("deptBank", DynamicObjectUtil.fieldToString(fileObject.get("dept_bank")));
        result.put("getOffice", DynamicObjectUtil.fieldToString(fileObject.get("get_office")));
        result.put("applyDeptNo", DynamicObjectUtil.fieldToString(fileObject.get("apply_dept_no")));
        result.put("declareNo", DynamicObjectUtil.fieldToString(fileObject.get("declare_no")));
        result.put("modeTrade", DynamicObjectUtil.fieldToString(fileObject.get("mode_trade")));
        result.put("budgetAccountCode", DynamicObjectUtil.fieldToString(fileObject.get("budget_account_code")));
        result.put("codeCollectionTreasury", DynamicObjectUtil.fieldToString(fileObject.get("code_collection_treasury")));
        result.put("contractNo", DynamicObjectUtil.fieldToString(fileObject.get("contract_no")));
        result.put("transToolNo", DynamicObjectUtil.fieldToString(fileObject.get("trans_tool_no")));
        result.put("payLimitDate", DynamicObjectUtil.fieldToString(fileObject.get("pay_limit_date")));
        result.put("deliveryNo", DynamicObjectUtil.fieldToString(fileObject.get("delivery_no")));
        result.put("dealGoodsNo", DynamicObjectUtil.fieldToString(fileObject.get("deal_goods_no")));
        result.put("portCode", DynamicObjectUtil.fieldToString(fileObject.get("port_code")));
        result.put("customsName", DynamicObjectUtil.fieldToString(fileObject.get("customs_name")));
        result.put("subject", DynamicObjectUtil.fieldToString(fileObject.get("subject")));
        result.put("dataSource", DynamicObjectUtil.fieldToString(fileObject.get("data_source")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        // taxAmount copies totalTaxAmount from result, which this method does not write, so it
        // reflects whatever the parent call stored there, or null if there is none.
        result.put("taxAmount", result.getString("totalTaxAmount"));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));

        List<Map<String, String>> items = new ArrayList<>(8);
        // The cast is unchecked: items is expected to be a list of column maps, one per goods
        // line.
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        // With no lines the result still gets an empty list, never null.
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<>(16);
                // The seq column becomes orderNumber.
                item.put("orderNumber", DynamicObjectUtil.fieldToString(map.get("seq")));
                item.put("taxnoInfo", DynamicObjectUtil.fieldToString(map.get("taxno_info")));
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                // num uses a pattern that allows up to ten fraction digits and taxRate one that
                // allows up to three, while unitPrice and taxAmount are passed unformatted.
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.##########"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price")));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                items.add(item);
            }
        }
        result.put("items", items);
    }
}
