package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 海关缴款书明细
 */
@Getter
@Setter
public class CustomItems {

    /**
     * 序号
     */
    @RecognitionConvert(keys = {"xh", "orderNumber", "index"})
    @CheckConvert(keys = {"xh", "orderNumber"})
    private String orderNumber;

    /**
     * 税号
     */
    @RecognitionConvert(keys = {"shxx", "taxnoInfo", "tax_number", "taxNumberInformation"})
    @CheckConvert(keys = {"shxx", "taxNumberInformation", "taxnoInfo"})
    private String taxnoInfo;

    /**
     * 货物名称
     */
    @RecognitionConvert(keys = {"hwmc", "goodsName", "name"})
    @CheckConvert(keys = {"hwmc", "goodsName"})
    private String goodsName;

    /**
     * 数量
     */
    @RecognitionConvert(keys = {"sl", "num", "quantity"})
    @CheckConvert(keys = {"sl", "num"})
    private BigDecimal num;

    /**
     * 单位
     */
    @RecognitionConvert(keys = {"dw", "unit"})
    @CheckConvert(keys = {"dw", "unit"})
    private String unit;

    /**
     * 完税价格
     */
    @RecognitionConvert(keys = {"wsjg", "unitPrice", "dutiable_value"})
    @CheckConvert(keys = {"wsjg", "unitPrice"})
    private BigDecimal unitPrice;

    /**
     * 税率
     */
    @RecognitionConvert(keys = {"slv", "taxRate", "tax_rate"})
    @CheckConvert(keys = {"slv", "taxRate"})
    private BigDecimal taxRate;

    /**
     * 税款金额
     */
    @RecognitionConvert(keys = {"skje", "taxAmount", "tax"})
    @CheckConvert(keys = {"skje", "taxAmount"})
    private BigDecimal taxAmount;
}
