/*
 * Holds one flight segment's data from an air itinerary as a plain mutable bean with twelve
 * private fields. Each field has a getter and a setter that only read or assign it, with no
 * checks, conversion or defaults. Every field carries a RecognitionConvert annotation and a
 * CheckConvert annotation, and each annotation's keys array lists the names tied to that field.
 * Unset fields stay null. Three fields are Date, and the departure time is kept as a String.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

public class AirEleItems {
    /**
     * Each RecognitionConvert here lists a capitalised name and then a camel-case name, and each
     * CheckConvert lists that same camel-case name and then a short lower-case code. When editing
     * one list, keep the shared camel-case key identical in both. Renaming the Java field changes
     * neither list.
     */
    @RecognitionConvert(keys = {"DepartureStation", "placeOfDeparture"})
    @CheckConvert(keys = {"placeOfDeparture", "sfz"})
    private String placeOfDeparture; //始发站
    @RecognitionConvert(keys = {"DestinationStation", "destination"})
    @CheckConvert(keys = {"destination", "mdz"})
    private String destination; //目的站
    @RecognitionConvert(keys = {"FlightSegment", "flightSegment"})
    @CheckConvert(keys = {"flightSegment", "hd"})
    private String flightSegment; //航段
    @RecognitionConvert(keys = {"Carrier", "carrier"})
    @CheckConvert(keys = {"carrier", "cyr"})
    private String carrier; //承运人
    @RecognitionConvert(keys = {"Flight", "flightNum"})
    @CheckConvert(keys = {"flightNum", "hbh"})
    private String flightNum; //航班号
    @RecognitionConvert(keys = {"Class", "seatGrade"})
    @CheckConvert(keys = {"seatGrade", "zwdj"})
    private String seatGrade; //座位等级
    /**
     * The keys here are invoiceDate and cyrq rather than carrierDate, so the field name and its
     * key names differ.
     */
    @RecognitionConvert(keys = {"CarrierDate", "invoiceDate"})
    @CheckConvert(keys = {"invoiceDate", "cyrq"})
    private Date carrierDate; //承运日期
    /**
     * Stored as a String although the other date and time fields are Date, so this class does no
     * parsing or format check. The field is named airTime while its keys are DepartureTime and
     * takePlaneTime.
     */
    @RecognitionConvert(keys = {"DepartureTime", "takePlaneTime"})
    @CheckConvert(keys = {"takePlaneTime", "qfsj"})
    private String airTime; //起飞时间
    @RecognitionConvert(keys = {"FareBasis", "fareBasis"})
    @CheckConvert(keys = {"fareBasis", "kpjbkplb"})
    private String fareBasis;//客票级别/客票类别/客票基础
    /**
     * Nothing here checks that expirationDate falls after effectiveDate; both are kept as given.
     */
    @RecognitionConvert(keys = {"EffectiveDate", "effectiveDate"})
    @CheckConvert(keys = {"effectiveDate", "kpsxrq"})
    private Date effectiveDate;//客票生效日期
    @RecognitionConvert(keys = {"ExpirationDate", "expirationDate"})
    @CheckConvert(keys = {"expirationDate", "yxjzrq"})
    private Date expirationDate;//有效截止日期
    @RecognitionConvert(keys = {"FreeBaggageAllowance", "freeBaggageAllowance"})
    @CheckConvert(keys = {"freeBaggageAllowance", "mfxle"})
    private String freeBaggageAllowance;//免费行李额

    /**
     * The accessors from here down only return or assign their field. A setter given null clears
     * the value.
     */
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

    public String getFlightSegment() {
        return flightSegment;
    }

    public void setFlightSegment(String flightSegment) {
        this.flightSegment = flightSegment;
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

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes this bean.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that object show up here.
     */
    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    /**
     * Returns the raw string in whatever format the setter received.
     */
    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getFareBasis() {
        return fareBasis;
    }

    public void setFareBasis(String fareBasis) {
        this.fareBasis = fareBasis;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getFreeBaggageAllowance() {
        return freeBaggageAllowance;
    }

    public void setFreeBaggageAllowance(String freeBaggageAllowance) {
        this.freeBaggageAllowance = freeBaggageAllowance;
    }
}
