/*
 * Maps the column headers of a withholding tax certificate deduction sheet to field names, using
 * one shared mutable map filled at class load.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

public class TaxExcelDkdjDeductResolverConstant {

    private static final Map<String, String> DKDJ_DEDUCT_MAPPING = new HashMap<>(8);

    static {
        DKDJ_DEDUCT_MAPPING.put("序号", "seq");
        DKDJ_DEDUCT_MAPPING.put("是否勾选*", "checkFlag");
        // Alternative header spellings share one comma-joined key, so a direct lookup finds only
        // the exact full string.
        DKDJ_DEDUCT_MAPPING.put("凭证号码*,代扣代缴完税凭证号*", "invoiceNo");
        DKDJ_DEDUCT_MAPPING.put("填发日期*", "invoiceDate");
        DKDJ_DEDUCT_MAPPING.put("被扣缴纳税人识别号*,被扣缴义务人识别号*", "salerTaxNo");
        DKDJ_DEDUCT_MAPPING.put("被扣缴纳税人名称*,被扣缴义务人名称*", "salerName");
        DKDJ_DEDUCT_MAPPING.put("购方识别号*", "buyerTaxNo");
        // The paid amount goes to totalTaxAmount and the taxable amount to invoiceAmount, matching
        // the withholding map in the auth constants.
        DKDJ_DEDUCT_MAPPING.put("实缴金额*", "totalTaxAmount");
        DKDJ_DEDUCT_MAPPING.put("计税金额*", "invoiceAmount");
        DKDJ_DEDUCT_MAPPING.put("有效抵扣税额*", "effectiveTaxAmount");
        DKDJ_DEDUCT_MAPPING.put("勾选时间", "selectTime");
    }

    public static Map<String, String> getInvoiceResolver() {
        return DKDJ_DEDUCT_MAPPING;
    }


}
