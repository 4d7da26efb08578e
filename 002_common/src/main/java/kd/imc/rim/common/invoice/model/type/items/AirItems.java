package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 航空运输电子客票行程单航段明细（识别结果的 flights）
 */
@Getter
@Setter
public class AirItems {

    /**
     * 出发地
     */
    @RecognitionConvert(keys = {"from", "placeOfDeparture"})
    private String placeOfDeparture;

    /**
     * 目的地
     */
    @RecognitionConvert(keys = {"to", "destination"})
    private String destination;

    /**
     * 承运人
     */
    @RecognitionConvert(keys = {"carrier"})
    private String carrier;

    /**
     * 航班号
     */
    @RecognitionConvert(keys = {"flight_number", "flightNum"})
    private String flightNum;

    /**
     * 座位等级
     */
    @RecognitionConvert(keys = {"seat", "seatGrade"})
    private String seatGrade;

    /**
     * 乘机日期
     */
    @RecognitionConvert(keys = {"date", "carrierDate"})
    private Date carrierDate;

    /**
     * 乘机时间
     */
    @RecognitionConvert(keys = {"time", "airTime"})
    private String airTime;

    /**
     * 客票级别/客票类别
     */
    @RecognitionConvert(keys = {"fare_basis", "fareBasis"})
    private String fareBasis;

    /**
     * 免费行李
     */
    @RecognitionConvert(keys = {"allow", "freeBaggageAllowance"})
    private String freeBaggageAllowance;
}
