/*
 * Maps spreadsheet headers of customs payment documents to field names. One map covers
 * document-level columns, and a second adds the goods line columns. Both are filled once in the
 * static block, and the getters return them directly as shared mutable maps.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

public class TaxExcelCustomResolverConstant {

    private static final Map<String, String> CUSTOM_MAPPING = new HashMap<>(8);

    private static final Map<String, String> CUSTOM_ITEM_MAPPING = new HashMap<>(8);

    static {


        CUSTOM_MAPPING.put("序号", "seq");
        CUSTOM_MAPPING.put("海关缴款书号码", "invoiceNo");
        CUSTOM_MAPPING.put("填发日期", "invoiceDate");
        CUSTOM_MAPPING.put("税款金额", "totalAmount");
        CUSTOM_MAPPING.put("缴款单位税号", "buyerTaxNo");
        CUSTOM_MAPPING.put("缴款单位名称", "buyerName");

        // The item map repeats the six document entries so that one row can be resolved for both
        // the document and its goods line.
        CUSTOM_ITEM_MAPPING.put("序号", "seq");
        CUSTOM_ITEM_MAPPING.put("海关缴款书号码", "invoiceNo");
        CUSTOM_ITEM_MAPPING.put("填发日期", "invoiceDate");
        CUSTOM_ITEM_MAPPING.put("税款金额", "totalAmount");
        CUSTOM_ITEM_MAPPING.put("缴款单位税号", "buyerTaxNo");
        CUSTOM_ITEM_MAPPING.put("缴款单位名称", "buyerName");

        CUSTOM_ITEM_MAPPING.put("税号", "taxnoInfo");
        CUSTOM_ITEM_MAPPING.put("货物名称", "goodsName");
        CUSTOM_ITEM_MAPPING.put("完税价格", "unitPrice");
        CUSTOM_ITEM_MAPPING.put("数量", "num");
        CUSTOM_ITEM_MAPPING.put("单位", "unit");
        CUSTOM_ITEM_MAPPING.put("税率", "taxRate");
        // This key was already put above, so this put replaces it: 税款金额 resolves to taxAmount in
        // the item map, while the document-only map still gives totalAmount.
        CUSTOM_ITEM_MAPPING.put("税款金额", "taxAmount");
    }

    public static Map<String, String> getInvoiceResolver() {
        return CUSTOM_MAPPING;
    }

    public static Map<String, String> getInvoiceResolverItem() {
        return CUSTOM_ITEM_MAPPING;
    }

}
