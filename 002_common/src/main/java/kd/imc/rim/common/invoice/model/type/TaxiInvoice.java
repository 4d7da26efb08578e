package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 出租车票
 */
@Getter
@Setter
public class TaxiInvoice extends Invoice {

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
     * 上车时间
     */
    @RecognitionConvert(keys = {"time_geton", "timeGetOn"})
    private String timeGetOn;

    /**
     * 下车时间
     */
    @RecognitionConvert(keys = {"time_getoff", "timeGetOff"})
    private String timeGetOff;

    /**
     * 里程
     */
    @RecognitionConvert(keys = {"mileage"})
    private String mileage;

    /**
     * 发票所在地
     */
    @RecognitionConvert(keys = {"place"})
    private String place;

    /**
     * 车牌号
     */
    @RecognitionConvert(keys = {"license_plate", "licensePlateNumber"})
    private String licensePlateNumber;

    /**
     * 车费
     */
    @RecognitionConvert(keys = {"fare"})
    private BigDecimal fare;

    /**
     * 燃油附加费
     */
    @RecognitionConvert(keys = {"surcharge"})
    private BigDecimal surcharge;
}
