/*
 * Reads enabled invoice cloud settings from er_bd_kdinvoicecloudcfg, either by tax number or by
 * organization, and answers two display questions: whether the request language is Simplified
 * Chinese and whether invoice info columns are shown.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云配置(er_bd_kdinvoicecloudcfg：组织、税号、企业名称、client_id)与发票展示相关配置
 */
public class InvoiceConfigUtils {

    private static final String INVOICE_CLOUD_CONFIG = "er_bd_kdinvoicecloudcfg";

    private static final String CONFIG_FIELDS = "org,taxregnum,firmname,client_id";

    private InvoiceConfigUtils() {
    }

    /**
     * 按税号取启用的发票云配置的 client_id，无配置时为 null
     */
    public static String getClientIdConfigByTaxNo(String taxNo) {
        // An empty tax number returns null without a query.
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        DynamicObject config = QueryServiceHelper.queryOne(INVOICE_CLOUD_CONFIG, CONFIG_FIELDS,
                new QFilter[]{new QFilter("taxregnum", "=", taxNo), new QFilter("enable", "=", Boolean.TRUE)});
        // Trimmed so stray spaces in the stored value do not reach callers.
        return config == null ? null : StringUtils.trim(config.getString("client_id"));
    }

    /**
     * 组织启用的发票云配置：buyer_tax_no(税号)、buyer_name(企业名称)、client_id，无配置时为 null
     */
    public static JSONObject getInvoiceConfig(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject config = QueryServiceHelper.queryOne(INVOICE_CLOUD_CONFIG, CONFIG_FIELDS,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
        if (config == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        // The stored field names are mapped to new keys: taxregnum becomes buyer_tax_no and
        // firmname becomes buyer_name.
        result.put("buyer_tax_no", StringUtils.trim(config.getString("taxregnum")));
        result.put("buyer_name", StringUtils.trim(config.getString("firmname")));
        result.put("client_id", StringUtils.trim(config.getString("client_id")));
        return result;
    }

    /**
     * 当前语言是否为简体中文(未设置语言时按中文)
     */
    public static boolean isZhCn() {
        Lang lang = RequestContext.get().getLang();
        // Only an exact zh_CN name counts, so zh_TW or en_US give false.
        return lang == null || Lang.zh_CN.name().equals(lang.name());
    }

    /**
     * 是否显示发票信息列：配置 rim_fpzs 的 show_invoice_info 为 0 时不显示，默认显示
     */
    public static boolean showInvoiceInfo() {
        // Any value other than "0", including an unset one, shows the column; for example "1" or a
        // missing setting gives true.
        return !"0".equals(RimConfigUtils.getConfig("rim_fpzs", "show_invoice_info"));
    }
}
