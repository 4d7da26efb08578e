/*
 * Lists configuration entries, each naming a config type, a config key and a default value as
 * strings. getConfigValue hands the constant itself to ImcConfigUtil, which reads the stored value
 * for that entry.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * <p>
 * ImcConfig枚举定义
 */
public enum ImcConfigEnum {

    /**
     * 是否放开凭证编辑
     */
    EDIT_ALL_VOUCHER("rim_invoice", "edit_all_voucher", "0"),

    /**
     * 不需要同步的字段
     */
    NON_SYNC_FIELDS_FROM_AWS("rim_config", "nonsync_fields", ""),

    /**
     * Add new entries above this semicolon, each in the order configType, configKey, default
     * value.
     */
    ;

    /**
     * ImcConfig.configType
     */
    private String configType;

    /**
     * ImcConfig.configKey
     */
    private String configKey;

    /**
     * 默认值
     */
    private String defalutValue;

    private ImcConfigEnum(String configType, String configKey, String defalutValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defalutValue = defalutValue;
    }

    public String getConfigType() {
        return configType;
    }

    /**
     * Enum constants exist once per class loader, so these setters change the entry for every
     * caller that uses it afterwards.
     */
    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getDefalutValue() {
        return defalutValue;
    }

    public void setDefalutValue(String defalutValue) {
        this.defalutValue = defalutValue;
    }

    /**
     * The lookup and any fallback to defalutValue happen inside ImcConfigUtil.getValue, which
     * receives the whole constant.
     */
    public String getConfigValue() {
        return ImcConfigUtil.getValue(this);
    }

}
