/*
 * Carries a return code, a description and an untyped data list. The caller chooses the element
 * type of that list when it reads the data.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.util.List;

/**
 * 识别结果：errcode 为 0000 时 data 为识别出的发票实体（或发票信息）列表
 */
public class RecognitionResult {

    /**
     * 返回码
     */
    private String errcode;

    /**
     * 返回描述
     */
    private String description;

    /**
     * 识别数据
     */
    private List<?> data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The cast is unchecked. A wrong element type only shows up as a ClassCastException when an
     * element is read.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getData() {
        return (List<T>) data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }
}
