/*
 * Maps the column headers of a customs payment document deduction sheet to field names in one map,
 * filled once at class load and shared by all callers.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

public class TaxExcelHkjkDeductResolverConstant {

    private static final Map<String, String> HKJK_DEDUCT_MAPPING = new HashMap<>(8);

    static {
        HKJK_DEDUCT_MAPPING.put("序号", "seq");
        HKJK_DEDUCT_MAPPING.put("是否勾选*", "checkFlag");
        HKJK_DEDUCT_MAPPING.put("缴款书号码*,海关缴款书号码*", "invoiceNo");
        HKJK_DEDUCT_MAPPING.put("购买方识别号*", "buyerTaxNo");
        HKJK_DEDUCT_MAPPING.put("填发日期*", "invoiceDate");
        // The tax amount fills totalAmount here, and 完税价格 fills unitPrice below, as in the customs
        // item map.
        HKJK_DEDUCT_MAPPING.put("税款金额*", "totalAmount");
        HKJK_DEDUCT_MAPPING.put("有效抵扣税额*", "effectiveTaxAmount");
        HKJK_DEDUCT_MAPPING.put("勾选时间", "selectTime");
        HKJK_DEDUCT_MAPPING.put("完税价格*", "unitPrice");
    }

    public static Map<String, String> getInvoiceResolver() {
        return HKJK_DEDUCT_MAPPING;
    }



}
