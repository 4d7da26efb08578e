/*
 * Holds one configured list column: its key and caption, the invoice-table field it reads, a
 * display format, and flags for amount and masked display. It is a plain mutable bean that checks
 * none of its values.
 */
package kd.imc.rim.common.invoice.query.config;

/**
 * 发票列表的一列：列标识、标题，以及取值的发票分表字段（refField）和显示格式
 */
public class ColumnConfig {

    /**
     * 列标识
     */
    private String key;

    /**
     * 列标题
     */
    private String caption;

    /**
     * 取值的发票分表字段，为空时取列表自身字段
     */
    private String refField;

    /**
     * 显示格式，如 yyyy-MM-dd
     */
    private String displayFormatString;

    /**
     * 是否金额列
     */
    private boolean decimal;

    /**
     * 是否脱敏显示
     */
    private boolean encrypt;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRefField() {
        return refField;
    }

    /**
     * ListConfig.addColumn copies refField into its map at the moment the column is added, so a
     * later change here does not reach that map.
     */
    public void setRefField(String refField) {
        this.refField = refField;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public boolean isDecimal() {
        return decimal;
    }

    public void setDecimal(boolean decimal) {
        this.decimal = decimal;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    /**
     * The masked-column set in ListConfig is likewise filled from this flag only at add time.
     */
    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
