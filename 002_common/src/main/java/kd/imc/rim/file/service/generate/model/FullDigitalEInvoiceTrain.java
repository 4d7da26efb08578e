package kd.imc.rim.file.service.generate.model;

import java.math.BigDecimal;

/**
 * 全电发票（铁路电子客票）的票面数据，用于生成底账PDF。
 */
public class FullDigitalEInvoiceTrain {

    /** 发票号码 */
    private String invoiceNo;

    /** 开票日期 */
    private String invoiceDate;

    /** 购买方名称 */
    private String buyerName;

    /** 购买方税号 */
    private String buyerTaxNo;

    /** 旅客姓名 */
    private String passengerName;

    /** 证件号码 */
    private String idNumber;

    /** 电子客票号 */
    private String eleTicketNumber;

    /** 车次 */
    private String trainNum;

    /** 出发站 */
    private String stationGetOn;

    /** 到达站 */
    private String stationGetOff;

    /** 乘车时间 */
    private String trainTime;

    /** 席别 */
    private String seat;

    /** 座位号 */
    private String seatNo;

    /** 开票人 */
    private String drawer;

    /** 票价 */
    private BigDecimal totalAmount;

    /** 金额 */
    private BigDecimal invoiceAmount;

    /** 税额 */
    private BigDecimal taxAmount;

    /** 税率 */
    private String taxRate;

    /**
     * Every field may be null. The getters return what was set.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * The date is text and is printed unchanged.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * Printed under 证件号码.
     */
    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getEleTicketNumber() {
        return eleTicketNumber;
    }

    public void setEleTicketNumber(String eleTicketNumber) {
        this.eleTicketNumber = eleTicketNumber;
    }

    /**
     * The train number, station and time fields are printed as separate lines in the order the
     * service draws them.
     */
    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getStationGetOn() {
        return stationGetOn;
    }

    public void setStationGetOn(String stationGetOn) {
        this.stationGetOn = stationGetOn;
    }

    public String getStationGetOff() {
        return stationGetOff;
    }

    public void setStationGetOff(String stationGetOff) {
        this.stationGetOff = stationGetOff;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getSeatNo() {
        return seatNo;
    }

    public void setSeatNo(String seatNo) {
        this.seatNo = seatNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * Despite its name, this is the ticket price printed as 票价.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Printed as 金额. It is separate from totalAmount, and the shown code does not keep the two
     * consistent.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * The rate is text and is printed as given.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }
}
