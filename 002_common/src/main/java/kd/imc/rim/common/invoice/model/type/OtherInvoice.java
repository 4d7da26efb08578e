package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 其他发票
 */
@Getter
@Setter
public class OtherInvoice extends Invoice {

    /**
     * 发票代码
     */
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;

    /**
     * 发票号码
     */
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;

    /**
     * 票据标题
     */
    @RecognitionConvert(keys = {"title"})
    private String title;

    /**
     * 销货清单页码
     */
    @RecognitionConvert(keys = {"page_num", "pageNum"})
    private String pageNum;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;
}
