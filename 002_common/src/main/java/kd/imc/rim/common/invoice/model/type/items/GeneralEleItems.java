/*
 * Holds one goods or services line of an invoice as a mutable bean with ten private fields and
 * plain getters and setters that assign or return them. Nine fields carry both a CheckConvert and
 * a RecognitionConvert key list, and zeroTaxRateFlag carries only CheckConvert. The two lists on a
 * field are independent and often differ.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

public class GeneralEleItems {
    @CheckConvert(keys = {"goodsName", "hwhyslwfwmc"})
    @RecognitionConvert(keys = {"name", "goodsName", "ItemName"})
    private String goodsName;//项目名称
    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "sphfwssflhbbm", "spbm"})
    @RecognitionConvert(keys = {"goodsCode", "TaxClassificationCode"})
    private String goodsCode;//商品编码
    /**
     * The two lists differ, for example spec_model appears only in RecognitionConvert and ggxh
     * only in CheckConvert, so adding a name to one does not add it to the other.
     */
    @CheckConvert(keys = {"specificationModel", "specModel", "specificationModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "specModel", "specificationModel", "spec_model"})
    private String specModel;//规格型号
    /**
     * Nothing here ties the amounts together. unitPrice times num is not compared with
     * detailAmount, and taxAmount is not derived from taxRate, so 2 × 5.00 with a detailAmount of
     * 9.00 is kept as set.
     */
    @CheckConvert(keys = {"unitPrice", "price", "fpjydj", "dj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnPrice", "unit_price"})
    private BigDecimal unitPrice;//单价
    @CheckConvert(keys = {"num", "fpjysl", "sl"})
    @RecognitionConvert(keys = {"quantity", "num", "Quantity"})
    private BigDecimal num;//数量
    /**
     * No scaling or range check is applied, so 13 and 0.13 are both stored unchanged.
     */
    @CheckConvert(keys = {"taxRate", "taxrate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;//税率
    @CheckConvert(keys = {"unit", "dw", "jldw"})
    @RecognitionConvert(keys = {"unit", "MeaUnits"})
    private String unit;//单位
    @CheckConvert(keys = {"detailAmount", "je"})
    @RecognitionConvert(keys = {"total", "detailAmount", "Amount", "detail_amount"})
    private BigDecimal detailAmount;//金额
    @CheckConvert(keys = {"taxAmount", "se"})
    @RecognitionConvert(keys = {"tax", "tax_amount", "taxAmount", "ComTaxAm"})
    private BigDecimal taxAmount;//税额
    /**
     * Only a CheckConvert key list names this field, and no RecognitionConvert key refers to it.
     */
    @CheckConvert(keys = {"zeroTaxRateFlag", "lslbs"})
    private String zeroTaxRateFlag;//零税率标识

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    /**
     * BigDecimal is immutable, so returning the stored reference cannot let a caller alter it. An
     * unset amount comes back as null, not zero.
     */
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
