/*
 * Holds the fields of a railway passenger electronic invoice as a plain bean on top of Invoice,
 * with getters and setters and no other logic. Code, number and both stations carry NullValidate.
 * Passenger name and ID number carry TransportDeductionConvert instead. Several fields list
 * alternative RecognitionConvert keys, and the rest have no annotations.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;

/**
 * 铁路客运电子发票
 *
 */
public class TransportInvoice extends Invoice {

	/**
	 * invoiceCode and invoiceNo each list a short lowercase key followed by the field's own name
	 * as recognition keys.
	 */
	@NullValidate
	@RecognitionConvert(keys = { "code", "invoiceCode" })
	private String invoiceCode;
	
	@NullValidate
	@RecognitionConvert(keys = { "number", "invoiceNo" })
	private String invoiceNo;
	
    private String sequenceNo;
    
    private String trainNum;
    
    private String currency;
    
    private String seatGrade;
    
    /**
     * Kept as a String rather than a Date, so no parsing or format check happens when it is set.
     */
    private String time; 
    
    @NullValidate
    @RecognitionConvert(keys = { "station_geton", "stationGetOn" })
    private String stationGetOn;
    
    @NullValidate
    @RecognitionConvert(keys = { "station_getoff", "stationGetOff" })
    private String stationGetOff;
    
    @TransportDeductionConvert(key = "passengername")
    @RecognitionConvert(keys = { "name", "passengerName" })
    private String passengerName;
    
    /**
     * Lists four alternative recognition keys, the most of any field in this class, and its
     * TransportDeductionConvert key differs from the field name.
     */
    @TransportDeductionConvert(key = "idcard")
    @RecognitionConvert(keys = { "customerIdentityNum", "user_id", "ValidIdNumber", "cardNumber" })
    private String customerIdNo;
    
    /**
     * Tax rate and insurance premium carry no annotations and are stored as given. BigDecimal
     * keeps exact decimal values, and null is accepted.
     */
    private BigDecimal taxRate;
    
    private BigDecimal insurancePremium;

	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getInvoiceCode() {
		return invoiceCode;
	}

	public void setInvoiceCode(String invoiceCode) {
		this.invoiceCode = invoiceCode;
	}

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public String getSequenceNo() {
		return sequenceNo;
	}

	public void setSequenceNo(String sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

	public String getTrainNum() {
		return trainNum;
	}

	public void setTrainNum(String trainNum) {
		this.trainNum = trainNum;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSeatGrade() {
		return seatGrade;
	}

	public void setSeatGrade(String seatGrade) {
		this.seatGrade = seatGrade;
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

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	/**
	 * Returns the stored reference. The setter does no scale or sign check, so a null or negative
	 * premium is kept as is.
	 */
	public BigDecimal getInsurancePremium() {
		return insurancePremium;
	}

	public void setInsurancePremium(BigDecimal insurancePremium) {
		this.insurancePremium = insurancePremium;
	}

	public String getCustomerIdNo() {
		return customerIdNo;
	}

	public void setCustomerIdNo(String customerIdNo) {
		this.customerIdNo = customerIdNo;
	}
    
}
