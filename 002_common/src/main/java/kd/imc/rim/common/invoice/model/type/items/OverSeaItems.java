package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 海外发票、海外收据明细（识别结果 detailOfGoodsOrServices）
 */
@Getter
@Setter
public class OverSeaItems {

    /**
     * 行号
     */
    @RecognitionConvert(keys = {"line", "lineNumber"})
    private String line;

    /**
     * 物品代码
     */
    @RecognitionConvert(keys = {"goodsCode", "productCode", "itemCode"})
    private String goodsCode;

    /**
     * 物品名称
     */
    @RecognitionConvert(keys = {"goodsName", "description", "productName", "itemName"})
    private String goodsName;

    /**
     * 销售订单号
     */
    @RecognitionConvert(keys = {"salesOrderNumber"})
    private String salesOrderNumber;

    /**
     * PO单号
     */
    @RecognitionConvert(keys = {"poNumber", "purchaseOrderNumber"})
    private String poNumber;

    /**
     * 规格型号
     */
    @RecognitionConvert(keys = {"specModel", "specification"})
    private String specModel;

    /**
     * 单位
     */
    @RecognitionConvert(keys = {"unit", "unitOfMeasure"})
    private String unit;

    /**
     * 数量
     */
    @RecognitionConvert(keys = {"num", "quantity"})
    private BigDecimal num;

    /**
     * 单价
     */
    @RecognitionConvert(keys = {"unitPrice", "price"})
    private BigDecimal unitPrice;

    /**
     * 净价
     */
    @RecognitionConvert(keys = {"netPrice"})
    private BigDecimal netPrice;

    /**
     * 金额
     */
    @RecognitionConvert(keys = {"detailAmount", "amount", "lineAmount"})
    private BigDecimal detailAmount;

    /**
     * 税率
     */
    @RecognitionConvert(keys = {"taxRate"})
    private String taxRate;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"taxAmount", "tax"})
    private BigDecimal taxAmount;

    /**
     * 税种
     */
    @RecognitionConvert(keys = {"taxType", "taxCategory"})
    private String taxType;

    /**
     * 折扣额
     */
    @RecognitionConvert(keys = {"discountAmount", "discount"})
    private BigDecimal discountAmount;
}
