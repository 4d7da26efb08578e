/*
 * Reads string settings through ImcConfigUtil, using the rim_config type when none is given, and
 * names the keys used with it; the page-size helpers turn a setting into an int with a fallback.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @description 工作台配置类
 **/
public class RimConfigUtils {

    /**
     * Config type used whenever a caller passes only a key.
     */
    private final static String CONFIG_TYPE = "rim_config";


    ////imc_config配置
    public final static String sync_his = "sync_his";
    /**
     * Key names looked up under the configuration type; note that his_pagesize holds the key text
     * synchis_pagesize.
     */
    public final static String synchis_all = "synchis_all";
    public final static String his_pagesize = "synchis_pagesize";
    public final static String his_dealtimes = "his_dealtimes";

    public final static String url_replace = "url_replace";
    public final static String pdf_picture_threshold = "pdf_picture_threshold";
    public final static String show_uncheck = "show_uncheck";
    public final static String show_notcheck = "show_notcheck";
    public final static String original_state = "original_state";
    public final static String down_invoice_file = "down_invoice_file";
    public final static String verify_save = "verify_save";
    public final static String renotify_image = "renotify_image";

    public final static String type_rim_verify = "rim_verify";

    public final static String rim_rpa = "rim_rpa";


    public static String getConfig(String key) {
        String value = ImcConfigUtil.getValue(CONFIG_TYPE, key) ;
        return value;
    }

    public static String getConfig(String type, String key) {
        String value = ImcConfigUtil.getValue(type,key) ;
        return value;
    }
    /**
     * 是否单元测试
     * @return
     */
    public static boolean isUnitTest(){
        // True only when the unittest key under dim_imc_config_fpy is exactly "1".
        return StringUtils.equals("1", RimConfigUtils.getConfig("dim_imc_config_fpy", "unittest"));
    }

    /**
     * 从后端配置参数中读取分页大小
     *
     * @param initPage  缺省值
     * @param configKey 配置键值
     * @return
     */
    public static int getPageSizeFromConfig(int initPage, String configKey) {
        return getPageSizeFromConfig(initPage, CONFIG_TYPE, configKey);
    }

    /**
     * 从后端配置参数中读取分页大小
     *
     * @param initPage   缺省值
     * @param configKey  配置键值
     * @param configType 配置类型
     * @return
     */
    public static int getPageSizeFromConfig(int initPage, String configType, String configKey) {
        // The value is trimmed and then parsed, so " 50 " gives 50, while an empty, missing or
        // non-numeric value such as "abc" keeps initPage. Any parseable int, zero or negative
        // included, is returned as is.
        String sizeStr = ImcConfigUtil.getValue(configType, configKey);
        if ( StringUtils.isNotEmpty(sizeStr)) {
            try {
                initPage = Integer.parseInt(sizeStr.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return initPage;
    }

}
