/*
 * Resolves the amount precision of each currency from bd_currency and caches it in a static map
 * filled once at class load. It also supplies number-format patterns for a given precision and
 * pushes a precision to a view control.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币种工具类
 */
public class CurrencyUtils {

    /**
     * Shared by all callers, and it grows whenever getAmtPrecision meets an unknown ID.
     */
    private static final Map<Long, Integer> precisionMap = new HashMap<>();

    static {
        // Loading every currency here means the first use of the class queries the database; ID 0
        // is then mapped to 2, overriding any stored row.
        precisionMap.putAll(getAllCurrencyPrecision());
        // 币种ID为0时默认精度2
        precisionMap.put(0L, 2);
    }

    /**
     * The ID of the system currency numbered CNY or cny, or 0 when none is found, which in turn
     * maps to precision 2.
     */
    public static final Long FpzsMainService_100_id = getCNYId();

    public static Integer getAmtPrecision(Long currencyId) {
        // A null ID gives 2 without any lookup.
        if (currencyId == null) {
            return 2;
        }
        Integer precision = precisionMap.get(currencyId);
        if (precision == null) {
            QFilter qFilter = new QFilter("id", "=", currencyId);
            DynamicObject bdCurrency = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision", qFilter.toArray());
            int amtprecision = 2;
            if (bdCurrency != null) {
                amtprecision = bdCurrency.getInt("amtprecision");
            }
            // Unknown IDs are queried once and cached, including the default 2 when no currency
            // row exists, so a missing currency is not queried again.
            precisionMap.put(currencyId, amtprecision);
            return amtprecision;
        }
        return precision;
    }

    private static Map<Long, Integer> getAllCurrencyPrecision() {
        DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency", "id,amtprecision", null);
        // On duplicate IDs the first row's precision is kept.
        Map<Long, Integer> collect = bdCurrency.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getInt("amtprecision"), (a, b) -> a));
        return collect;
    }

    /**
     * 人民币币种
     * 
     * @return
     */
    private static Long getCNYId() {
        QFilter qFilter = new QFilter("number", "=", "CNY").or("number", "=", "cny");
        qFilter.and("issystem", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_currency", "id", qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    public static String getFormatByPrecision(int precision) {
        // Precisions 0, 1, 3 and 4 get matching decimals; 2 and any other value, such as 5 or -1,
        // fall to two decimals.
        switch (precision) {
            case 0:
                return "##0";
            case 1:
                return "##0.0";
            case 3:
                return "##0.000";
            case 4:
                return "##0.0000";
            default:
                return "##0.00";
        }
    }

    public static String getDeliFormatByPrecision(int precision) {
        // Same mapping as getFormatByPrecision, with thousands grouping added.
        switch (precision) {
            case 0:
                return "###,##0";
            case 1:
                return "###,##0.0";
            case 3:
                return "###,##0.000";
            case 4:
                return "###,##0.0000";
            default:
                return "###,##0.00";
        }
    }

    public static void modifyScaleDynamically(AbstractFormPlugin plugin, String field, int precision) {

        HashMap<String, Object> param = new HashMap<>();
        param.put("sc", precision);
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("item", param);
        // Sends item.sc = precision as a control metadata update for the field on the plugin's
        // view.
        plugin.getView().updateControlMetadata(field, fieldMap);
    }
}
