package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 通行费电子发票明细：在专票明细字段之外带车牌号、车辆类型和通行日期
 */
@Getter
@Setter
public class TollItems extends SpecialItems {

    /**
     * 车牌号
     */
    @CheckConvert(keys = {"vehPlate", "cph", "plateNo"})
    @RecognitionConvert(keys = {"license_plate", "vehPlate", "plateNo"})
    private String vehPlate;

    /**
     * 车辆类型
     */
    @CheckConvert(keys = {"vehicleType", "lx", "cllx"})
    @RecognitionConvert(keys = {"vehicle_type", "vehicleType"})
    private String vehicleType;

    /**
     * 通行日期起
     */
    @CheckConvert(keys = {"startDate", "txrqq", "tollStartDate"})
    @RecognitionConvert(keys = {"start_date", "startDate"})
    private Date startDate;

    /**
     * 通行日期止
     */
    @CheckConvert(keys = {"endDate", "txrqz", "tollEndDate"})
    @RecognitionConvert(keys = {"end_date", "endDate"})
    private Date endDate;
}
