/*
 * Serializable holder for one invoice check answer: a return code with its description, the
 * checked invoice entity, and a flag for whether the check went through leqi. The entity is typed
 * only as Object, so callers cast it to the type they expect. It has plain getters and setters
 * with no validation.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.io.Serializable;

/**
 * @Description 发票查验结果：errcode 为 0000 时 data 为按发票类型转换后的发票实体
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 返回码
     */
    private String errcode;

    /**
     * 返回描述
     */
    private String description;

    /**
     * 查验后的发票实体
     */
    private Object data;

    /**
     * 是否乐企查验
     */
    private boolean leqi;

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
     * The declared type is Object, so the caller casts it; it is only meaningful when errcode
     * marks success.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isLeqi() {
        return leqi;
    }

    public void setLeqi(boolean leqi) {
        this.leqi = leqi;
    }
}
