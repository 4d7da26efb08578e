/*
 * Maps seven invoice field keys to localized display labels, in a fixed insertion order. Callers
 * get either the whole map or a comma-separated key list turned into a joined string of labels.
 */
package kd.imc.rim.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class FieldSetHelper {
    /**
     * Builds a new LinkedHashMap on each call, so callers may change the result without affecting
     * later calls.
     */
    private static Map<String, String> initInvoiceFieldMethod() {
        Map<String, String> invoiceFieldMap = new LinkedHashMap<>(16);
        invoiceFieldMap.put("expense_num", ResManager.loadKDString("单据编号", "FieldSetHelper_1", "imc-rim-formplugin", new Object[0]));
        invoiceFieldMap.put("invoice_date", ResManager.loadKDString("开票日期", "FieldSetHelper_2", "imc-rim-formplugin", new Object[0]));
        invoiceFieldMap.put("buyer_name", ResManager.loadKDString("购方名称", "FieldSetHelper_3", "imc-rim-formplugin", new Object[0]));
        invoiceFieldMap.put("saler_name", ResManager.loadKDString("销方名称", "FieldSetHelper_4", "imc-rim-formplugin", new Object[0]));
        invoiceFieldMap.put("total_amount", ResManager.loadKDString("价税合计", "FieldSetHelper_5", "imc-rim-formplugin", new Object[0]));
        invoiceFieldMap.put("invoice_code", ResManager.loadKDString("发票代码", "FieldSetHelper_6", "imc-rim-formplugin", new Object[0]));
        invoiceFieldMap.put("invoice_no", ResManager.loadKDString("发票号码", "FieldSetHelper_7", "imc-rim-formplugin", new Object[0]));
        return invoiceFieldMap;
    }

    public static Map<String, String> getInvoiceFieldMap() {
        return initInvoiceFieldMethod();
    }

    public static String getShowFileNameBySelected(String selected, String split){
        return getShowFileNameBySelected(selected, split, initInvoiceFieldMethod());
    }

    /**
     * selected must not be null. Keys are looked up after splitting on commas, so
     * "invoice_no,total_amount" with "/" gives the two labels joined by "/". A key missing from
     * fieldMap becomes a null entry in the array.
     */
    public static String getShowFileNameBySelected(String selected, String split, Map<String, String> fieldMap){
        String[] selects = selected.split(",");
        for (int i = 0; i < selects.length; i++) {
            selects[i] = fieldMap.get(selects[i]);
        }
        return StringUtils.join(selects, split);
    }
}
