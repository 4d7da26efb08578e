/*
 * Holds one item row of an invoice as VatInvoiceTextParser.toItem fills it from a matched table
 * line; every field is the matched text unchanged, or null when the line had no token for it.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis.digital;

/**
 * 从 PDF 文本中解析出的发票明细行，取值保持文本原样
 */
public class VatInvoiceItem {

    /**
     * The leading words of the row joined by single spaces, with any wrapped continuation lines
     * appended without a separator; null when the row began with its amount.
     */
    private String goodsName;

    private String specModel;

    private String unit;

    /**
     * Set only when the token before the unit price is also a number.
     */
    private String num;

    private String unitPrice;

    private String detailAmount;

    private String taxRate;

    private String taxAmount;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(String detailAmount) {
        this.detailAmount = detailAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }
}
