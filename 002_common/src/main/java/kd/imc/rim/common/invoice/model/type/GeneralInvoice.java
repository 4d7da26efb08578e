package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 通用机打发票（纸质、电子）及过路过桥费发票
 */
@Getter
@Setter
public class GeneralInvoice extends Invoice {

    /**
     * 发票代码（过路过桥费发票可用出口代替，不做必填校验）
     */
    @NullValidate(exclude = {"961642798694589440"})
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;

    /**
     * 购方名称
     */
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    private String buyerName;

    /**
     * 购方纳税人识别号
     */
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo"})
    private String buyerTaxNo;

    /**
     * 销方名称
     */
    @RecognitionConvert(keys = {"seller", "salerName"})
    private String salerName;

    /**
     * 销方纳税人识别号
     */
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo"})
    private String salerTaxNo;

    /**
     * 校验码
     */
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = {"issuer", "drawer"})
    private String drawer;

    /**
     * 收款人
     */
    @RecognitionConvert(keys = {"payee"})
    private String payee;

    /**
     * 复核人
     */
    @RecognitionConvert(keys = {"reviewer"})
    private String reviewer;

    /**
     * 入口
     */
    @RecognitionConvert(keys = {"entrance"})
    private String entrance;

    /**
     * 出口
     */
    @RecognitionConvert(keys = {"exit"})
    private String exit;

    /**
     * 发票所在地
     */
    @RecognitionConvert(keys = {"place"})
    private String place;

    /**
     * 时间
     */
    @RecognitionConvert(keys = {"time", "ftime"})
    private String time;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;

    /**
     * 商品明细
     */
    private JSONArray items;
}
