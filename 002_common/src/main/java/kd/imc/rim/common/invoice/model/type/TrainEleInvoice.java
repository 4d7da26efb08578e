package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 数电发票（铁路电子客票）
 */
@Getter
@Setter
public class TrainEleInvoice extends Invoice {

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number", "ElectronicInvoiceRailwayETicketNumber"})
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;

    /**
     * 发票状态
     */
    @CheckConvert(keys = {"invoiceStatus"})
    private String invoiceStatus;

    /**
     * 业务类型
     */
    @RecognitionConvert(keys = {"businessType", "typeOfBusiness"})
    @CheckConvert(keys = {"businessType", "typeOfBusiness", "ywlx"})
    private String businessType;

    /**
     * 出发站
     */
    @RecognitionConvert(keys = {"departureStation", "DepartureStation", "station_geton"})
    @CheckConvert(keys = {"departureStation", "placeOfDeparture", "cfz"})
    private String departureStation;

    /**
     * 出发站拼音
     */
    private String departureStationPhonics;

    /**
     * 到达站
     */
    @RecognitionConvert(keys = {"destinationStation", "ArrivalStation", "station_getoff"})
    @CheckConvert(keys = {"destinationStation", "destination", "ddz"})
    private String destinationStation;

    /**
     * 到达站拼音
     */
    private String destinationStationPhonics;

    /**
     * 车次
     */
    @RecognitionConvert(keys = {"trainNum", "TrainNumber", "train_number"})
    @CheckConvert(keys = {"trainNum", "cc"})
    private String trainNum;

    /**
     * 乘车日期
     */
    @RecognitionConvert(keys = {"trainTime", "DepartureDate"})
    @CheckConvert(keys = {"trainTime", "carrierDate", "ccrq"})
    private Date trainTime;

    /**
     * 开车时间
     */
    @RecognitionConvert(keys = {"departureTime", "DepartureTime"})
    @CheckConvert(keys = {"departureTime", "kcsj"})
    private String departureTime;

    /**
     * 席别
     */
    @RecognitionConvert(keys = {"seatLevel", "SeatClass", "seat"})
    @CheckConvert(keys = {"seatLevel", "seatGrade", "xb"})
    private String seatLevel;

    /**
     * 车厢
     */
    @RecognitionConvert(keys = {"carriage", "Carriage"})
    @CheckConvert(keys = {"carriage", "cx"})
    private String carriage;

    /**
     * 席位
     */
    @RecognitionConvert(keys = {"seatNumber", "SeatNumber"})
    @CheckConvert(keys = {"seatNumber", "xw"})
    private String seatNumber;

    /**
     * 电子客票号
     */
    @RecognitionConvert(keys = {"eleTicketNumber", "ETicketNumber", "electronicTicketNum"})
    @CheckConvert(keys = {"eleTicketNumber", "electronicTicketNum", "dzkph"})
    private String eleTicketNumber;

    /**
     * 有效身份证件号
     */
    @TransportDeductionConvert(key = "idcard")
    @RecognitionConvert(keys = {"idNumber", "IdNumber", "customerIdentityNum", "user_id"})
    @CheckConvert(keys = {"idNumber", "customerIdentityNum", "zjhm"})
    private String idNumber;

    /**
     * 乘车人
     */
    @TransportDeductionConvert(key = "passengername")
    @RecognitionConvert(keys = {"passengerName", "PassengerName", "name"})
    @CheckConvert(keys = {"passengerName", "customerName", "xm"})
    private String passengerName;

    /**
     * 票价类型
     */
    @CheckConvert(keys = {"ticketType", "pjlx"})
    private String ticketType;

    /**
     * 优惠标识
     */
    @CheckConvert(keys = {"discountMark"})
    private String discountMark;

    /**
     * 空调特征
     */
    @CheckConvert(keys = {"airConditCharacteristics"})
    private String airConditCharacteristics;

    /**
     * 金额（不含税）
     */
    @RecognitionConvert(keys = {"invoiceAmount", "FareExcludingTax"})
    @CheckConvert(keys = {"invoiceAmount", "hjje"})
    private BigDecimal invoiceAmount;

    /**
     * 税率
     */
    @RecognitionConvert(keys = {"taxRate", "TaxRate"})
    @CheckConvert(keys = {"taxRate", "sl1"})
    private BigDecimal taxRate;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"taxAmount", "TaxAmount", "tax"})
    @CheckConvert(keys = {"taxAmount", "hjse"})
    private BigDecimal taxAmount;

    /**
     * 原票价
     */
    @CheckConvert(keys = {"originalTicketFare"})
    private BigDecimal originalTicketFare;

    /**
     * 退票费
     */
    @CheckConvert(keys = {"amountRefunded"})
    private BigDecimal amountRefunded;

    /**
     * 原发票号码
     */
    @CheckConvert(keys = {"originalInvoiceNo", "kjhzfpdydlzfphm"})
    private String originalInvoiceNo;

    /**
     * 原票出发站
     */
    @CheckConvert(keys = {"originalTicketDepartureStation"})
    private String originalTicketDepartureStation;

    /**
     * 原票到达站
     */
    @CheckConvert(keys = {"originalTicketDestinationStation"})
    private String originalTicketDestinationStation;

    /**
     * 购买方名称
     */
    @RecognitionConvert(keys = {"purchaserName", "NameOfPurchaser", "buyerName", "buyer"})
    @CheckConvert(keys = {"purchaserName", "buyerName", "gmfmc"})
    private String purchaserName;

    /**
     * 购买方统一社会信用代码
     */
    @RecognitionConvert(keys = {"purchaserUnifiedSocialCreditCode", "UnifiedSocialCreditCodeOfPurchaser", "buyerTaxNo", "buyer_tax_id"})
    @CheckConvert(keys = {"purchaserUnifiedSocialCreditCode", "buyerTaxNo", "gmfnsrsbh"})
    private String purchaserUnifiedSocialCreditCode;

    /**
     * 购买方地址电话
     */
    @CheckConvert(keys = {"purchaserAddressPhoneNum"})
    private String purchaserAddressPhoneNum;

    /**
     * 购买方开户行及账号
     */
    @CheckConvert(keys = {"purchaserDepositBankAccNum"})
    private String purchaserDepositBankAccNum;

    /**
     * 销售方名称
     */
    @RecognitionConvert(keys = {"sellerName", "salerName"})
    @CheckConvert(keys = {"sellerName", "salerName", "xsfmc"})
    private String sellerName;

    /**
     * 销售方统一社会信用代码
     */
    @RecognitionConvert(keys = {"sellerUnifiedSocialCreditCode", "salerTaxNo"})
    @CheckConvert(keys = {"sellerUnifiedSocialCreditCode", "salerTaxNo", "xsfnsrsbh"})
    private String sellerUnifiedSocialCreditCode;

    /**
     * 销售方地址电话
     */
    @CheckConvert(keys = {"sellerAddressPhoneNum"})
    private String sellerAddressPhoneNum;

    /**
     * 销售方开户行及账号
     */
    @CheckConvert(keys = {"sellerDepositBankAndAccountNum"})
    private String sellerDepositBankAndAccountNum;

    /**
     * 开票单位
     */
    @RecognitionConvert(keys = {"invoiceUnit", "IssueParty"})
    @CheckConvert(keys = {"invoiceUnit"})
    private String invoiceUnit;

    /**
     * 开票单位代码
     */
    @CheckConvert(keys = {"invoiceUnitCode"})
    private String invoiceUnitCode;

    /**
     * 特殊票种标识
     */
    @CheckConvert(keys = {"tdyslxDm", "specialTypeMark"})
    private String specialTypeMark;

    /**
     * 发票种类（0蓝票，1红票）
     */
    private String type;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"remark", "Remarks"})
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = {"drawer", "issuer"})
    @CheckConvert(keys = {"drawer", "kpr"})
    private String drawer;

    /**
     * 收款人
     */
    @CheckConvert(keys = {"payee", "skr"})
    private String payee;

    /**
     * 复核人
     */
    @CheckConvert(keys = {"remitter", "fhr"})
    private String remitter;

    /**
     * 乘车明细
     */
    private JSONArray items;
}
