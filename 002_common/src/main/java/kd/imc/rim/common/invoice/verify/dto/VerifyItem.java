/*
 * A serializable description of one invoice check. The constructor fixes the check type and prompt
 * level, and the result key, name, message and an untyped extension parameter are set later. It
 * also holds an ordered list of conditions, which addFilter appends to one at a time or
 * setFilterList replaces as a whole. getFilterList returns the held list itself, so a caller that
 * adds to it changes this item.
 */
package kd.imc.rim.common.invoice.verify.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一项发票校验：校验类型、提示级别（config）及其校验条件
 */
public class VerifyItem implements Serializable {

    /**
     * Kept at 1; changing it makes previously serialized items unreadable.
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
     * 校验条件
     */
    private List<VerifyQFilter> filterList = new ArrayList<>(4);

    /**
     * 扩展参数（如曾用名及其变更日期）
     */
    private Object extParam;

    /**
     * Key, name, message and extension parameter stay null until their setters run.
     */
    public VerifyItem(String configType, String config) {
        this.configType = configType;
        this.config = config;
    }

    /**
     * Appends in call order, accepting null or repeated conditions as given.
     */
    public void addFilter(VerifyQFilter filter) {
        filterList.add(filter);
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

    public List<VerifyQFilter> getFilterList() {
        return filterList;
    }

    /**
     * Passing null here makes a later addFilter throw NullPointerException.
     */
    public void setFilterList(List<VerifyQFilter> filterList) {
        this.filterList = filterList;
    }

    public Object getExtParam() {
        return extParam;
    }

    public void setExtParam(Object extParam) {
        this.extParam = extParam;
    }
}
