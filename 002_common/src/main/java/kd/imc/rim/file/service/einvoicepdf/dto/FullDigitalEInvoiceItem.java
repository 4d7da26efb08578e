/*
 * Holds one item row of a digital invoice for the ledger PDF, where each field becomes one table
 * cell in declaration order.
 */
package kd.imc.rim.file.service.einvoicepdf.dto;

import java.math.BigDecimal;

/**
 * 一行全电发票项目明细。
 */
public class FullDigitalEInvoiceItem {

    /** 项目名称 */
    private String goodsName;

    /** 规格型号 */
    private String specModel;

    /** 单位 */
    private String unit;

    /** 数量 */
    private String num;

    /** 单价 */
    private String unitPrice;

    /** 金额 */
    private BigDecimal detailAmount;

    /** 税率 */
    private String taxRate;

    /** 税额 */
    private BigDecimal taxAmount;

    /**
     * A cell too wide for its column is cut at the end when drawn.
     */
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

    /**
     * Kept as text and drawn unchanged, as are unit price and tax rate.
     */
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

    /**
     * Drawn rounded half up to two places, like the tax amount; a null value is drawn as an empty
     * cell.
     */
    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
