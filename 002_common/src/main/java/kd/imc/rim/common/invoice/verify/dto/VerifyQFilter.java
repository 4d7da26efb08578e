/*
 * A serializable condition of an invoice check: an invoice field, a comparison operator and the
 * value compared against. It also carries a filter name and the bracket and logic strings by which
 * several conditions are grouped. Everything is stored exactly as given, with no check of its
 * content.
 */
package kd.imc.rim.common.invoice.verify.dto;

import java.io.Serializable;

/**
 * 发票校验条件：发票字段 property 与 value 按比较符 cp 比较；多个条件按 logic（0 且，1 或）与括号组合
 */
public class VerifyQFilter implements Serializable {

    /**
     * Kept at 1 so that serialized conditions stay readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 发票字段
     */
    private String property;

    /**
     * 比较符
     */
    private String cp;

    /**
     * 比较值
     */
    private Object value;

    /**
     * 条件名称，决定取发票值时的处理方式（如去除公司名称特殊字符）
     */
    private String filterName;

    /**
     * 左括号
     */
    private String leftBracket;

    /**
     * 右括号
     */
    private String rightBracket;

    /**
     * 与下一条件的关系：0 且，1 或
     */
    private String logic;

    /**
     * Leaves every field null, so a condition built this way is filled through the setters.
     */
    public VerifyQFilter() {
    }

    /**
     * Sets only field, operator and value; filter name, brackets and logic stay null.
     */
    public VerifyQFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Typed as Object, so any value is accepted without conversion.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
