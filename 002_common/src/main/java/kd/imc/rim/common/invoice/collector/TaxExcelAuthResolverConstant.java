/*
 * Holds three fixed lookup tables that turn spreadsheet column header text into field names: one
 * for ordinary invoices, one for customs payment documents and one for withholding tax
 * certificates. The static block fills all three once when the class loads, before any getter can
 * run. The getters hand out the map objects themselves, so callers resolve a header by an exact
 * whole-string lookup.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

public class TaxExcelAuthResolverConstant {

    /**
     * Header text to field name for ordinary invoices. The initial capacity of 8 is only a sizing
     * hint, and HashMap resizes as the eighteen entries are added.
     */
    private static final Map<String, String> INVOICE_AUTH_MAPPING = new HashMap<>(8);

    private static final Map<String, String> INVOICE_CUSTOMS_MAPPING = new HashMap<>(8);

    private static final Map<String, String> INVOICE_WITHHOLDREMIT_MAPPING = new HashMap<>(8);

    static {
        INVOICE_AUTH_MAPPING.put("销售方纳税人识别号", "salerTaxNo");
        INVOICE_AUTH_MAPPING.put("销售方纳税人名称", "salerName");
        INVOICE_AUTH_MAPPING.put("金额", "invoiceAmount");
        INVOICE_AUTH_MAPPING.put("税额", "totalTaxAmount");
        INVOICE_AUTH_MAPPING.put("有效抵扣税额", "effectiveTaxAmount");
        INVOICE_AUTH_MAPPING.put("票种", "invoiceType");
        INVOICE_AUTH_MAPPING.put("发票状态", "invoiceStatus");
        INVOICE_AUTH_MAPPING.put("勾选时间", "selectTime");
        INVOICE_AUTH_MAPPING.put("发票风险等级", "invoiceRiskLevel");
        INVOICE_AUTH_MAPPING.put("税款所属期", "taxPeriod");
        INVOICE_AUTH_MAPPING.put("序号", "seq");
        INVOICE_AUTH_MAPPING.put("发票来源", "invoiceSource");
        // This is one key holding the whole comma-separated text. A plain get or containsKey
        // matches only that full string, not any single name inside it.
        INVOICE_AUTH_MAPPING.put("数电票号码,全电发票号码,数电发票号码", "eleInvoiceNo");
        INVOICE_AUTH_MAPPING.put("发票代码", "invoiceCode");
        INVOICE_AUTH_MAPPING.put("发票号码", "invoiceNo");
        INVOICE_AUTH_MAPPING.put("开票日期", "invoiceDate");
        // Lookup is exact, so this key does not collide with the seller headers that end with the
        // same text; those resolve to seller fields and this one to the buyer field.
        INVOICE_AUTH_MAPPING.put("纳税人识别号", "buyerTaxNo");
        INVOICE_AUTH_MAPPING.put("纳税人名称", "buyerName");
        
        
        
        // In customs documents the amount header fills totalAmount, where the invoice map above
        // uses invoiceAmount.
        INVOICE_CUSTOMS_MAPPING.put("序号", "seq");
        INVOICE_CUSTOMS_MAPPING.put("海关缴款书号码", "invoiceNo");
        INVOICE_CUSTOMS_MAPPING.put("填发日期", "invoiceDate");
        INVOICE_CUSTOMS_MAPPING.put("税款金额", "totalAmount");
        INVOICE_CUSTOMS_MAPPING.put("有效抵扣税额", "effectiveTaxAmount");
        INVOICE_CUSTOMS_MAPPING.put("勾选时间", "selectTime");
        INVOICE_CUSTOMS_MAPPING.put("纳税人识别号", "buyerTaxNo");
        INVOICE_CUSTOMS_MAPPING.put("税款所属期", "taxPeriod");
        INVOICE_CUSTOMS_MAPPING.put("纳税人名称", "buyerName");
        
        
        
        INVOICE_WITHHOLDREMIT_MAPPING.put("序号", "seq");
        INVOICE_WITHHOLDREMIT_MAPPING.put("代扣代缴完税凭证号", "invoiceNo");
        INVOICE_WITHHOLDREMIT_MAPPING.put("被扣缴人纳税人识别号", "salerTaxNo");
        INVOICE_WITHHOLDREMIT_MAPPING.put("填发日期", "invoiceDate");
        INVOICE_WITHHOLDREMIT_MAPPING.put("计税金额", "invoiceAmount");
        INVOICE_WITHHOLDREMIT_MAPPING.put("有效抵扣税额", "effectiveTaxAmount");
        INVOICE_WITHHOLDREMIT_MAPPING.put("勾选时间", "selectTime");
        INVOICE_WITHHOLDREMIT_MAPPING.put("税款所属期", "taxPeriod");
        INVOICE_WITHHOLDREMIT_MAPPING.put("被扣缴人纳税人名称", "salerName");
        INVOICE_WITHHOLDREMIT_MAPPING.put("实缴金额", "totalTaxAmount");
        INVOICE_WITHHOLDREMIT_MAPPING.put("纳税人识别号", "buyerTaxNo");
        INVOICE_WITHHOLDREMIT_MAPPING.put("纳税人名称", "buyerName");
        
    }

    /**
     * Returns the shared map itself, not a copy, so a put or remove by any caller changes it for
     * every later caller; the same holds for the two getters below.
     */
    public static  Map<String, String> getInvoiceResolver() {
        return INVOICE_AUTH_MAPPING;
    }
    
    public static  Map<String, String> getCustomsInvoiceResolver() {
        return INVOICE_CUSTOMS_MAPPING;
    }
    
    
    public static  Map<String, String> getInvoiceWithholdremitInvoiceResolver() {
        return INVOICE_WITHHOLDREMIT_MAPPING;
    }
    
    /**
     * Checks only the ordinary invoice map. A header present only in the withholding map, such as
     * 代扣代缴完税凭证号, returns false.
     */
    public static boolean hasFiledName(String invoiceCellName) {
        return INVOICE_AUTH_MAPPING.containsKey(invoiceCellName);
    }


}
