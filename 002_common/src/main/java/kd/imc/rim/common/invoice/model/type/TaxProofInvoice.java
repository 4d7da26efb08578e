package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 完税证明
 */
@Getter
@Setter
public class TaxProofInvoice extends Invoice {

    /**
     * 完税证明号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "taxPaidProofNo", "invoiceNo"})
    private String taxPaidProofNo;

    /**
     * 纳税人名称
     */
    @RecognitionConvert(keys = {"name", "buyerName", "taxpayer_name"})
    private String buyerName;

    /**
     * 纳税人识别号
     */
    @RecognitionConvert(keys = {"tax_id", "buyerTaxNo", "taxpayer_id"})
    private String buyerTaxNo;

    /**
     * 税务机关
     */
    @RecognitionConvert(keys = {"tax_authority", "taxAuthorityName"})
    private String taxAuthorityName;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;
}
