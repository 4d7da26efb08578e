/*
 * Reads system parameters of the app named by RIM_APPID for an organisation, always under the
 * accounting org view type, through the platform's cached parameter lookup. It names the parameter
 * keys and their option values, and offers a boolean read, a raw read, and a check whether a
 * comma-separated value contains a given item.
 */
package kd.imc.rim.common.utils;

import java.util.Arrays;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 系统参数工具类
 */
public class SysParamUtil {
    /**
     * App id under which every parameter here is read.
     */
    public static final String RIM_APPID = "0QHC8968SM1T";

    public static final String UPDATE_DEDUCTION_PURPOSE = "update_deduction_purpose";//自动更新发票抵扣目的
    public static final String TAX_FILE_AUTO_SIGN = "tax_file_auto_sign";//自动签名

    public static final String INVOICEPOOL_SHOW_DOWN = "invoicepool_show_down";//是否显示需要查验下载

    public static final String IS_AUTOSIGN = "is_autosign";//是否自动签名
    public static final String AUTOSIGN_CONFIG = "autosign_config";
    public static final String AUTOSIGN_CONFIG_VALUE1 = "1";
    public static final String AUTOSIGN_CONFIG_VALUE2 = "2";
    public static final String AUTOSIGN_CONFIG_VALUE3 = "3";

    public static final String AUTOSIGN_EXPSTATUS = "autosign_expstatus";//自动签名的单据状态

    public static final String IS_COLLECTOWNER = "is_collectowner";//是否采集抬头信息
    public static final String COLLECTOWNER_CONFIG = "collectowner_config";
    public static final String COLLECTOWNER_CONFIG_VALUE1 = "1";
    public static final String COLLECTOWNER_CONFIG_VALUE2 = "2";
    public static final String COLLECTOWNER_CONFIG_VALUE3 = "3";

    public static final String SCAN_DOUBLEPAGE_FLAG = "scan_doublepage_flag";
    /**
     * 是否自动签名电子发票
     */
    public static final String IS_AUTOSIGN_ELEINVOICE = "is_autosign_eleinvoice";
    public static final String INVOICE_NAME_RULE = "nowinvoicenamerule";
    public static final String INVOICE_SEPERATOR="invoicenameseparator";


    public static final String BILL_MODIFY_DEDUCT = "bill_modify_deduct";

    /**
     * 根据组织获取指定的布尔型系统参数
     * @param orgId  组织ID
     * @param paramName  参数名称
     * @return
     */
    public static boolean getSysParamByOrgId(Long orgId,String paramName){
        // A null, zero or negative org id returns false without any lookup.
        if(null!=orgId && orgId >0 ){
            return getParameterBoolean(RIM_APPID,orgId,paramName);
        }
        return false;
    }

    private static boolean getParameterBoolean(String appId, long orgPk, String param) {
        AppParam appParam = new AppParam(appId, orgPk);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
        // A missing parameter reads as false; a present value must be a Boolean or the cast
        // throws.
        return value != null && (Boolean) value;
    }

    /**
     * 根据组织获取指定参数值
     * @param orgId  组织ID
     * @param paramName  参数名称
     * @return
     */
    public static Object getParamValue(Long orgId,String paramName){
        // Unlike getSysParamByOrgId, the org id is passed on unchecked and the raw value is
        // returned, possibly null.
        AppParam appParam = new AppParam(RIM_APPID, orgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramName);
        return value;
    }

    /**
     * 配置值是否包含目标值
     * @param orgId
     * @param configKey
     * @param targetVal
     * @return
     */
    public static boolean isHitValue(long orgId,String configKey ,String targetVal){
        boolean isHand = false;
        Object paramValue = SysParamUtil.getParamValue(orgId, configKey);
        if (paramValue != null) {
            // The value is split on commas and compared exactly, without trimming: "1,2,3" hits
            // "2", but "1, 2" does not, since its item is " 2". A missing value gives false.
            String[] valueStr = paramValue.toString().split(",");
            if (Arrays.asList(valueStr).contains(targetVal)) {
                isHand = true;
            }
        }
        return isHand;
    }
}
