package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 火车票
 */
@Getter
@Setter
public class TrainInvoice extends Invoice {

    /**
     * 印刷序号
     */
    @NullValidate
    @RecognitionConvert(keys = {"serial_number", "sequenceNo", "printingSequenceNo"})
    private String sequenceNo;

    /**
     * 车次
     */
    @RecognitionConvert(keys = {"train_number", "trainNum"})
    private String trainNum;

    /**
     * 出发站
     */
    @NullValidate
    @RecognitionConvert(keys = {"station_geton", "stationGetOn"})
    private String stationGetOn;

    /**
     * 到达站
     */
    @RecognitionConvert(keys = {"station_getoff", "stationGetOff"})
    private String stationGetOff;

    /**
     * 席别
     */
    @RecognitionConvert(keys = {"seat", "seatGrade"})
    private String seatGrade;

    /**
     * 乘车时间
     */
    @RecognitionConvert(keys = {"time", "trainTime"})
    private String trainTime;

    /**
     * 乘车人
     */
    @TransportDeductionConvert(key = "passengername")
    @RecognitionConvert(keys = {"name", "passengerName"})
    private String passengerName;

    /**
     * 身份证号码
     */
    @TransportDeductionConvert(key = "idcard")
    @RecognitionConvert(keys = {"user_id", "customerIdNo", "customerIdentityNum"})
    private String customerIdNo;

    /**
     * 业务类型（1售，2退）
     */
    @RecognitionConvert(keys = {"business_type", "businessType"})
    private String businessType;

    /**
     * 税率
     */
    private BigDecimal taxRate;
}
