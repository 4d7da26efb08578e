/*
 * Maps the column headers of a deduction spreadsheet to invoice field names. The map is filled
 * once at class load and returned as one shared mutable map. Keys are matched as whole strings, so
 * headers must carry the same trailing asterisk as written here.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

public class TaxExcelDeductResolverConstant {

    private static final Map<String, String> INVOICE_DEDUCT_MAPPING = new HashMap<>(8);

    static {
        INVOICE_DEDUCT_MAPPING.put("序号", "seq");
        // The asterisk is part of the key, so a header written 是否勾选 without it finds no entry.
        INVOICE_DEDUCT_MAPPING.put("是否勾选*", "checkFlag");
        INVOICE_DEDUCT_MAPPING.put("数电票号码,全电发票号码,数电发票号码", "eleInvoiceNo");
        INVOICE_DEDUCT_MAPPING.put("发票代码", "invoiceCode");
        INVOICE_DEDUCT_MAPPING.put("发票号码", "invoiceNo");
        INVOICE_DEDUCT_MAPPING.put("开票日期*", "invoiceDate");
        INVOICE_DEDUCT_MAPPING.put("金额*", "invoiceAmount");
        INVOICE_DEDUCT_MAPPING.put("票面税额*", "totalTaxAmount");
        INVOICE_DEDUCT_MAPPING.put("有效抵扣税额*", "effectiveTaxAmount");
        INVOICE_DEDUCT_MAPPING.put("购买方识别号*", "buyerTaxNo");
        // Both the plain and starred forms sit inside a single key string, so an exact lookup on
        // either form alone does not match it.
        INVOICE_DEDUCT_MAPPING.put("销售方纳税人名称,销售方纳税人名称*", "salerName");
        INVOICE_DEDUCT_MAPPING.put("销售方纳税人识别号,销售方纳税人识别号*", "salerTaxNo");
        INVOICE_DEDUCT_MAPPING.put("发票来源", "invoiceSource");
        INVOICE_DEDUCT_MAPPING.put("票种*", "invoiceType");
        INVOICE_DEDUCT_MAPPING.put("发票状态", "invoiceStatus");
        INVOICE_DEDUCT_MAPPING.put("勾选时间", "selectTime");
        INVOICE_DEDUCT_MAPPING.put("发票风险等级", "invoiceRiskLevel");
        INVOICE_DEDUCT_MAPPING.put("税款所属期", "taxPeriod");
        // This is distinct from 勾选时间 above; the two headers fill different fields, selectTime and
        // selectAuthenticateTime.
        INVOICE_DEDUCT_MAPPING.put("勾选认证时间", "selectAuthenticateTime");
        INVOICE_DEDUCT_MAPPING.put("不抵扣原因*", "notDeductibleType");
        INVOICE_DEDUCT_MAPPING.put("红字锁定标志", "redLockFlag");
        INVOICE_DEDUCT_MAPPING.put("业务类型", "businessType");
    }

    public static Map<String, String> getInvoiceResolver() {
        return INVOICE_DEDUCT_MAPPING;
    }


}
