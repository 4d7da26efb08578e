package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 火车票退票凭证
 */
@Getter
@Setter
public class TrainRefundInvoice extends Invoice {

    /**
     * 票面代码
     */
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;

    /**
     * 退票凭证号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;

    /**
     * 车次
     */
    @RecognitionConvert(keys = {"train_number", "trainNum"})
    private String trainNum;

    /**
     * 乘车人
     */
    @RecognitionConvert(keys = {"name", "passengerName"})
    private String passengerName;

    /**
     * 身份证号码
     */
    @RecognitionConvert(keys = {"user_id", "customerIdNo"})
    private String customerIdNo;

    /**
     * 出发站
     */
    @RecognitionConvert(keys = {"station_geton", "stationGetOn"})
    private String stationGetOn;

    /**
     * 到达站
     */
    @RecognitionConvert(keys = {"station_getoff", "stationGetOff"})
    private String stationGetOff;
}
