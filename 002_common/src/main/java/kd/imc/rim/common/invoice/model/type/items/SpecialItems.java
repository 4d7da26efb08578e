/*
 * Holds one goods or services line of a special invoice as a mutable bean with fourteen private
 * fields, whose getters and setters only return or assign them. Ten fields have a CheckConvert key
 * list, and nine of those also have a RecognitionConvert list. discountType, preferentialPolicy,
 * vatException and versionNo carry neither annotation. The ten annotated fields share names and
 * types with GeneralEleItems, but their key lists differ, such as NameOfTaxableGoodsOrServices for
 * the name.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

public class SpecialItems {
    @RecognitionConvert(keys = {"name", "goodsName", "NameOfTaxableGoodsOrServices"})
    @CheckConvert(keys = {"goodsName", "hwhyslwfwmc", "mc"})
    private String goodsName;//项目名称
    /**
     * The recognition list gives only TaxClassificationCode, while the check list accepts five
     * names, including both sphfwssflhbb and sphfwssflhbbm.
     */
    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "sphfwssflhbb", "sphfwssflhbbm", "spbm"})
    @RecognitionConvert(keys = {"TaxClassificationCode"})
    private String goodsCode;//商品编码
    @CheckConvert(keys = {"specificationModel", "specModel", "specificationModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "Specification", "specModel", "specificationModel"})
    private String specModel;//规格型号
    /**
     * As in the other line types, unitPrice, num, detailAmount and taxAmount are stored
     * independently. For example, 3 × 10.00 with a detailAmount of 30.00 is never recomputed or
     * verified here.
     */
    @CheckConvert(keys = {"unitPrice", "price", "fpjydj", "dj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnitPriceOfGoodsOrServices"})
    private BigDecimal unitPrice;//单价
    /**
     * The annotation order here is swapped relative to the neighbouring fields. Java ignores that
     * order when an annotation is looked up by its type.
     */
    @RecognitionConvert(keys = {"quantity", "num", "QuantityOfGoodsOrServices"})
    @CheckConvert(keys = {"num", "fpjysl", "sl"})
    private BigDecimal num;//数量
    @CheckConvert(keys = {"taxRate", "taxrate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;//税率
    /**
     * keys = "..." is Java shorthand for a one-element array, so this list holds exactly one name.
     */
    @CheckConvert(keys = {"unit", "dw", "jldw"})
    @RecognitionConvert(keys = "UnitOfGoodsOrServices")
    private String unit;//单位
    @RecognitionConvert(keys = {"total", "detailAmount", "AmountExcludingTax"})
    @CheckConvert(keys = {"detailAmount", "je"})
    private BigDecimal detailAmount;//金额
    @RecognitionConvert(keys = {"tax", "taxAmount", "TaxAmount"})
    @CheckConvert(keys = {"taxAmount", "se"})
    private BigDecimal taxAmount;//税额
    /**
     * Neither annotation names this field or the three declared after zeroTaxRateFlag, so no key
     * list reaches them. Within this class they change only through their setters.
     */
    private String discountType;//折扣类型
    @CheckConvert(keys = {"zeroTaxRateFlag", "lslbs"})
    private String zeroTaxRateFlag;//零税率标识
    private String preferentialPolicy;//优惠政策标识
    private String vatException;//增值税特殊管理
    /**
     * Kept as a String, so any version value is stored exactly as given.
     */
    private String versionNo;//税收分类编码版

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

    /**
     * Returns whatever scale the setter received, so no percent-to-fraction conversion is applied.
     */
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

    /**
     * The setters from here down accept null, which clears the field.
     */
    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getPreferentialPolicy() {
        return preferentialPolicy;
    }

    public void setPreferentialPolicy(String preferentialPolicy) {
        this.preferentialPolicy = preferentialPolicy;
    }

    public String getVatException() {
        return vatException;
    }

    public void setVatException(String vatException) {
        this.vatException = vatException;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    /**
     * These accessors come last although the field is declared before preferentialPolicy. Member
     * order has no effect on behaviour.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
