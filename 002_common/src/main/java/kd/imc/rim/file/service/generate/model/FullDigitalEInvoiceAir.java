package kd.imc.rim.file.service.generate.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 全电发票（航空运输电子客票行程单）的票面数据，用于生成底账PDF。
 */
public class FullDigitalEInvoiceAir {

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

    /** 有效身份证件号码 */
    private String customerIdentityNum;

    /** 电子客票号码 */
    private String electronicTicketNum;

    /** 填开单位 */
    private String fillingUnit;

    /** 开票人 */
    private String drawer;

    /** 票价 */
    private BigDecimal ticketPrice;

    /** 燃油附加费 */
    private BigDecimal fuelSurcharge;

    /** 民航发展基金 */
    private BigDecimal airportConstructionFee;

    /** 其他税费 */
    private BigDecimal otherTotalTaxAmount;

    /** 保险费 */
    private BigDecimal insurancePremium;

    /** 金额 */
    private BigDecimal invoiceAmount;

    /** 增值税税额 */
    private BigDecimal totalTaxAmount;

    /** 合计 */
    private BigDecimal totalAmount;

    /** 增值税税率 */
    private String taxRate;

    /** 航段 */
    private List<Map<String, Object>> items;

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
     * The date is kept as text and printed unchanged; nothing parses it.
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

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getElectronicTicketNum() {
        return electronicTicketNum;
    }

    public void setElectronicTicketNum(String electronicTicketNum) {
        this.electronicTicketNum = electronicTicketNum;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * The amount fields are printed rounded half up to two decimals, so 12.345 shows as 12.35.
     */
    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    /**
     * This value is printed under the label 民航发展基金.
     */
    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * Printed as 合计. Nothing here sums it from the other amounts.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * The rate is text and reaches the PDF as given.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Each map is one flight segment, read by the keys placeOfDeparture, destination, carrier,
     * flightNum, seatGrade, carrierDate, takePlaneTime and fareBasis.
     */
    public List<Map<String, Object>> getItems() {
        return items;
    }

    /**
     * The list is stored as passed, so later changes to it show in the PDF.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }
}
