package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 增值税代扣代缴完税凭证
 */
@Getter
@Setter
public class WithholdInvoice extends Invoice {

    /**
     * 完税凭证号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    @CheckConvert(keys = {"invoiceNo", "wspzhm"})
    private String invoiceNo;

    /**
     * 被扣缴人名称
     */
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    @CheckConvert(keys = {"buyerName"})
    private String buyerName;

    /**
     * 被扣缴人纳税人识别号
     */
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo"})
    @CheckConvert(keys = {"buyerTaxNo"})
    private String buyerTaxNo;

    /**
     * 扣缴义务人名称
     */
    @RecognitionConvert(keys = {"withholdingAgentName", "seller"})
    @CheckConvert(keys = {"withholdingAgentName"})
    private String withholdingAgentName;

    /**
     * 扣缴义务人识别号
     */
    @RecognitionConvert(keys = {"withholdingAgentIDNum", "seller_tax_id"})
    @CheckConvert(keys = {"withholdingAgentIDNum"})
    private String withholdingAgentIDNum;

    /**
     * 开票方名称
     */
    @RecognitionConvert(keys = {"salerName"})
    private String salerName;

    /**
     * 开票方纳税人识别号
     */
    @RecognitionConvert(keys = {"salerTaxNo"})
    private String salerTaxNo;

    /**
     * 计税金额
     */
    @RecognitionConvert(keys = {"invoiceAmount", "pretax_amount"})
    @CheckConvert(keys = {"invoiceAmount", "jsje"})
    private BigDecimal invoiceAmount;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;
}
