package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 财政电子票据项目明细
 */
@Getter
@Setter
public class FinancialItems {

    /**
     * 项目编码
     */
    @RecognitionConvert(keys = {"code", "goodsCode", "item_code"})
    private String goodsCode;

    /**
     * 项目名称
     */
    @RecognitionConvert(keys = {"name", "goodsName", "item_name"})
    private String goodsName;

    /**
     * 单位
     */
    @RecognitionConvert(keys = {"unit"})
    private String unit;

    /**
     * 数量
     */
    @RecognitionConvert(keys = {"quantity", "num"})
    private BigDecimal num;

    /**
     * 标准
     */
    @RecognitionConvert(keys = {"standard", "unitPrice", "price"})
    private BigDecimal unitPrice;

    /**
     * 金额
     */
    @RecognitionConvert(keys = {"total", "detailAmount", "amount"})
    private BigDecimal detailAmount;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;
}
