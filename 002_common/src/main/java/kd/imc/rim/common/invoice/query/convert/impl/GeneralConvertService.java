/*
 * Turns one stored general invoice record, a map keyed by snake_case column names, into the
 * camelCase JSON result on top of the InvoiceConvertService steps. Each override runs the
 * superclass version first and then adds or overwrites keys on the same JSONObject. setDetailField
 * takes its path from the invoiceType already in result: only the general electronic type gets a
 * blockchain flag and a rebuilt item list. When getResource() returns "4", a final block derives
 * net amount and tax from the totals written just before it.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

public class GeneralConvertService extends InvoiceConvertService{

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        //设置新字段
        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        //税款所属期
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        //抵扣标志
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // An empty deduction flag is sent as "0", so deductionFlag is never blank.
        if(StringUtils.isEmpty(deduction_flag)) {
        	deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);

        //有效税额
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));

    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Must run first, because invoiceType, which is read below to choose the branch, is taken
        // from result and not from fileObject.
        super.setDetailField(result, fileObject);
        //发票代码
        String invoiceCode = DynamicObjectUtil.fieldToString(fileObject.get("invoice_code"));
        //发票号码
        String invoiceNo = DynamicObjectUtil.fieldToString(fileObject.get("invoice_no"));
        result.put("invoiceCode", invoiceCode);
        result.put("invoiceNo", invoiceNo);
        //区块链
        String awsInvoiceType = result.getString("invoiceType");
        // For any other type, blockChain is not written and items keeps whatever the superclass
        // left.
        if(InputInvoiceTypeEnum.GENERAL_ELECTRON.getAwsType().equals(awsInvoiceType)){
            // Either check accepting the code and number pair is enough to report "1".
            boolean isBlockChain = InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo) || InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
            result.put("blockChain", isBlockChain ? "1" : "0");

            //设置新字段
            List<Map<String, String>> items = new ArrayList<>(8);
            List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
            if(!CollectionUtils.isEmpty(list)){
                for (Map<String, Object> map : list) {
                    Map<String, String> item = new HashMap<>(16);
                    item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                    // The format patterns differ only in how many fraction digits they allow: up
                    // to 16 for unit price, 10 for quantity and 3 for tax rate.
                    item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                    item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.##########"));
                    item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                    item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                    item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                    item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                    item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                    item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                    item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                    items.add(item);
                }
            }
            result.put("items", items);
        }
        //开票日期
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // invoiceAmount starts as the gross total_amount, the same as totalAmount. It is replaced
        // by the net amount only in the resource "4" branch.
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        //金额、税额、总金额
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        //校验码
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        //销方信息
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        //购方信息
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        //开票人、进站、出站、时间、收款人、地点、备注、复核人
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("entrance", DynamicObjectUtil.fieldToString(fileObject.get("entrance")));
        result.put("exit", DynamicObjectUtil.fieldToString(fileObject.get("exit")));
        result.put("ftime", DynamicObjectUtil.fieldToString(fileObject.get("time")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("place", DynamicObjectUtil.fieldToString(fileObject.get("place")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));

        // This block reads totalAmount and totalTaxAmount back from result, so the puts above must
        // stay before it.
        if("4".equals(getResource())){
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            String taxAmount = "0";
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalTaxAmount"))){
                result.put("taxAmount", result.getString("totalTaxAmount"));
                // Net amount is total minus tax, rounded half-up to two places. For example,
                // 113.00 and 13.00 give "100.00", which also replaces invoiceAmount. If
                // totalAmount is empty, only taxAmount is set.
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalAmount"))){
                    result.put("amount", result.getBigDecimal("totalAmount").subtract(result.getBigDecimal("totalTaxAmount")).setScale(2, RoundingMode.HALF_UP).toString());
                    result.put("invoiceAmount", result.getString("amount"));
                }
            }else {
                // Without a tax total, the whole totalAmount counts as amount and taxAmount is
                // reported as "0".
                result.put("amount", result.getString("totalAmount"));
                result.put("taxAmount", taxAmount);
            }
            // The same time column already sent as ftime is also exposed as time in this branch.
            result.put("time", DynamicObjectUtil.fieldToString(fileObject.get("time")));
            // trip gets text loaded through ResManager under the key GeneralConvertService_0.
            result.put("trip", ResManager.loadKDString("无", "GeneralConvertService_0", "imc-rim-common", new Object[0]));
        }
    }

}
