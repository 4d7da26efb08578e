package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 定额发票
 */
@Getter
@Setter
public class QuotaInvoice extends Invoice {

    /**
     * 发票代码
     */
    @NullValidate
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;

    /**
     * 发票所在地
     */
    @RecognitionConvert(keys = {"place"})
    private String place;
}
