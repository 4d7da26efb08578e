/*
 * Mutable bean, a subclass of Invoice, that holds one air ticket's passenger, fare, fee and flight
 * data. Each field has a plain getter and setter that stores or returns the value with no checks
 * or conversion. Annotations on the fields attach key metadata: @RecognitionConvert lists several
 * spellings of a key, @TransportDeductionConvert gives a single key, and @NullValidate marks
 * printNum, eticketNo and placeOfDeparture. Money fields are BigDecimal and issueDate is a Date,
 * while airTime stays a String. items holds a fastjson JSONArray whose contents this class does
 * not shape.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;

/**
 * 航空运输电子客票行程单模型
 */
public class AirInvoice extends Invoice {

    // 印刷序号
    @NullValidate
    @RecognitionConvert(keys = {"print_number", "printNum", "ElectronicInvoiceAirTransportReceiptNumber", "receipt_number"})
    private String printNum;

    // 旅客姓名
    @TransportDeductionConvert(key = "passengername")
    @RecognitionConvert(keys = {"user_name", "customerName", "PassengerName"})
    private String customerName;

    // 身份证号码
    @TransportDeductionConvert(key = "idcard")
    @RecognitionConvert(keys = {"customerIdentityNum", "user_id", "ValidIdNumber"})
    private String customerIdNo;

    // 电子客运凭证号码
    private String airNum;

    // 票价
    @RecognitionConvert(keys = {"fare", "invoiceAmount", "Fare"})
    private BigDecimal invoiceAmount;

    // 民航发展基金
    @RecognitionConvert(keys = {"caac_development_fund", "airportConstructionFee", "CivilAviationDevelopmentFund"})
    private BigDecimal airportConstructionFee;

    // 燃油附加费
    @RecognitionConvert(keys = {"fuel_surcharge", "fuelSurcharge", "FuelSurcharge"})
    private BigDecimal fuelSurcharge;

    // 其他税额
    @RecognitionConvert(keys = {"other_taxes", "otherAmount", "OtherTaxes", "tax", "otherTotalTaxAmount"})
    private BigDecimal otherAmount;

    // 保险费
    @RecognitionConvert(keys = {"insurance", "insurancePremium", "Insurance"})
    private BigDecimal insurancePremium;

    // 开票日期
    @RecognitionConvert(keys = {"date", "issueDate", "IssueDate"})
    private Date issueDate;

    // 填开单位
    @RecognitionConvert(keys = {"issue_by", "fillingUnit", "IssueParty"})
    private String fillingUnit;

    // 电子客票号码
    @NullValidate
    @RecognitionConvert(keys = {"electronicTicketNum", "number", "ETicketNumber"})
    private String eticketNo;

    // 销售单位代号
    @RecognitionConvert(keys = {"agentcode", "agentCode", "salesUnitCode", "AgentCode"})
    private String agentCode;

    // 签注
    @TransportDeductionConvert(key = "endorsement")
    private String endorsement;

    // 出发地点
    @NullValidate
    private String placeOfDeparture;

    // 目的地点
    private String destination;

    // 承运人
    private String carrier;

    // 航班号
    private String flightNum;

    // 座位等级
    private String seatGrade;
    
    // 座位等级名称
    @RecognitionConvert(keys = {"seatGradeName", "seat"})
    private String seatGradeName;

    // 乘机时间
    private String airTime;
    
    // 是否国际航班
    @TransportDeductionConvert(key = "region")
    @RecognitionConvert(keys = {"international_flag", "internationalFlag"})
    private String internationalFlag;
    
    /**
     * ticketChanges has a transport-deduction key but no recognition keys, unlike
     * internationalFlag above, which has both.
     */
    @TransportDeductionConvert(key = "ticketchanges")
    private String ticketChanges; //变更标识
    /**
     * items carries no annotation and is tied to no key; within this class it changes only through
     * setItems.
     */
    private JSONArray items;

    public String getPrintNum() {
        return printNum;
    }

    public void setPrintNum(String printNum) {
        this.printNum = printNum;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdNo() {
        return customerIdNo;
    }

    public void setCustomerIdNo(String customerIdNo) {
        this.customerIdNo = customerIdNo;
    }

    /**
     * airNum has no annotation, unlike eticketNo, so it is tied to no recognition or deduction
     * key.
     */
    public String getAirNum() {
        return airNum;
    }

    public void setAirNum(String airNum) {
        this.airNum = airNum;
    }

    /**
     * The five BigDecimal amounts are stored as given: nothing here sums them or checks
     * invoiceAmount against the fees, and any of them may be null.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    /**
     * The recognition list for otherAmount is the longest in this class at five keys, and two of
     * them, tax and otherTotalTaxAmount, are not spellings of other_taxes.
     */
    public BigDecimal getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(BigDecimal otherAmount) {
        this.otherAmount = otherAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    /**
     * Returns the stored Date reference itself, not a copy.
     */
    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getEticketNo() {
        return eticketNo;
    }

    public void setEticketNo(String eticketNo) {
        this.eticketNo = eticketNo;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getPlaceOfDeparture() {
        return placeOfDeparture;
    }

    public void setPlaceOfDeparture(String placeOfDeparture) {
        this.placeOfDeparture = placeOfDeparture;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    /**
     * seatGrade and seatGradeName are separate fields; only seatGradeName has recognition keys,
     * and setting one does not change the other.
     */
    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * airTime is kept as a raw String, not a Date like issueDate, so no parsing or format applies
     * here.
     */
    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    /**
     * Returns the stored JSONArray itself, so edits made through it show up in this object.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * internationalFlag is a String rather than a boolean, and this class does not restrict its
     * values.
     */
    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

	public String getSeatGradeName() {
		return seatGradeName;
	}

	/**
	 * The parameter is named seatName, but it is written to seatGradeName.
	 */
	public void setSeatGradeName(String seatName) {
		this.seatGradeName = seatName;
	}

    public String getTicketChanges() {
        return ticketChanges;
    }

    /**
     * Stores the value unchanged; nothing here limits it to a fixed set of values.
     */
    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }
}
