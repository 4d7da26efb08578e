/*
 * A serializable result of one invoice check, carrying the same type, level, key, name and message
 * fields as VerifyItem but no conditions, plus the message in HTML form. Its constructors set none
 * of these, type and level, or type, level and key; the other fields are filled through setters.
 */
package kd.imc.rim.common.invoice.verify.dto;

import java.io.Serializable;

/**
 * 发票校验结果：校验类型、提示级别、结果标识、名称及提示信息（返回前端时序列化为JSON）
 */
public class VerifyResultDto implements Serializable {

    /**
     * Kept at 1 so that serialized results stay readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 校验类型
     */
    private String configType;

    /**
     * 提示级别
     */
    private String config;

    /**
     * 结果标识
     */
    private String key;

    /**
     * 校验名称
     */
    private String name;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * html格式的提示信息
     */
    private String htmlMsg;

    /**
     * Leaves every field null for filling through setters.
     */
    public VerifyResultDto() {
    }

    public VerifyResultDto(String configType, String config) {
        this.configType = configType;
        this.config = config;
    }

    /**
     * Name, message and HTML message stay null until set.
     */
    public VerifyResultDto(String configType, String config, String key) {
        this.configType = configType;
        this.config = config;
        this.key = key;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getHtmlMsg() {
        return htmlMsg;
    }

    /**
     * Stored independently of msg; setting one does not update the other.
     */
    public void setHtmlMsg(String htmlMsg) {
        this.htmlMsg = htmlMsg;
    }
}
