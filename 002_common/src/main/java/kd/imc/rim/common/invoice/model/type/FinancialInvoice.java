package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 财政电子票据
 */
@Getter
@Setter
public class FinancialInvoice extends Invoice {

    /**
     * 票据代码
     */
    @NullValidate
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;

    /**
     * 票据号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;

    /**
     * 校验码
     */
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;

    /**
     * 票据名称
     */
    @RecognitionConvert(keys = {"title"})
    private String title;

    /**
     * 开票单位代码
     */
    @RecognitionConvert(keys = {"company_code", "invoicingPartyCode"})
    private String invoicingPartyCode;

    /**
     * 开票单位名称
     */
    @RecognitionConvert(keys = {"company_name", "invoicingPartyName", "seller"})
    private String invoicingPartyName;

    /**
     * 交款人代码
     */
    @RecognitionConvert(keys = {"payer_code", "payerPartyCode"})
    private String payerPartyCode;

    /**
     * 交款人名称
     */
    @RecognitionConvert(keys = {"payer", "payerPartyName", "buyer"})
    private String payerPartyName;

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
     * 备注
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;

    /**
     * 项目明细
     */
    private JSONArray items;
}
