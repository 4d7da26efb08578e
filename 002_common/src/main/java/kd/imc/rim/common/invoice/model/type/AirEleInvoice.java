/*
 * Holds the data of one electronic air transport itinerary receipt as a mutable bean; the class
 * has only private fields with plain getters and setters, and no validation or arithmetic of its
 * own. Most fields carry a @RecognitionConvert and a @CheckConvert annotation, each listing the
 * alternative key names tied to that field, and several carry @NullValidate; the class itself
 * never reads these annotations. A few fields, such as orgId, tenantNo, serialNo, invoiceType,
 * type, items, rushRedReason and totalTaxInclAmount, have no key annotation at all, so within this
 * class they change only through their setters.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 电子航空运输电子客票行程单信息
 */
@SdkDeprecated
public class AirEleInvoice {

    /**
     * Boxed Long rather than long, so it stays null until setOrgId is called; callers that unbox
     * it must handle that case.
     */
    private Long orgId;

    /**
     * Has no key annotation, unlike the recognised receipt fields; its value comes through
     * setTenantNo.
     */
    private String tenantNo;

    /**
     * 批次号
     */
    private String serialNo;

    /**
     * 发票类型
     */
    private String invoiceType;

    /**
     * 国际标志(识别项)
     */
    @RecognitionConvert(keys = "internationalFlag")
    @CheckConvert(keys = {"internationalFlag", "gngjbz", "internationalId"})
    private String internationalFlag;

    /**
     * 购票单号(识别项)
     */
    @RecognitionConvert(keys = {"NumberOfGpOrder", "numberOfGpOrder"})
    @CheckConvert(keys = {"numberOfGpOrder", "gpdh", "GPNumber"})
    private String gpOrderNo;

    /**
     * 发票号码(识别项)(查验项)
     *
     */
    @NullValidate
    @RecognitionConvert(keys = {"ElectronicInvoiceAirTransportReceiptNumber", "invoiceNo", "receipt_number"})
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;

    /**
     * 发票状态
     */
    @RecognitionConvert(keys = {"IssuingStatus", "issuingStatus"})
    @CheckConvert(keys = {"invoiceStatus"})
    private String invoiceStatus;

    /**
     * 客户名称(识别项)
     *
     */
    @RecognitionConvert(keys = {"PassengerName", "customerName", "NameOfPassenger", "user_name"})
    @CheckConvert(keys = {"customerName", "xm", "name"})
    private String customerName;

    /**
     * 客户证件编号（识别项）
     */
    @RecognitionConvert(keys = {"ValidIdNumber", "customerIdentityNum", "PassengerIdentificationNumber", "user_id"})
    @CheckConvert(keys = {"customerIdentityNum", "zjhm", "idNo"})
    private String customerIdentityNum;

    /**
     * 签注(识别项)
     *
     */
    @RecognitionConvert(keys = {"Endorsement", "endorsement", "Endorsements", "endorsement"})
    @CheckConvert(keys = {"endorsement", "qz"})
    private String endorsement;

    /**
     * 始发站(识别项)
     *
     */
    @NullValidate
    @RecognitionConvert(keys = {"placeOfDeparture", "DepartureStation"})
    @CheckConvert(keys = {"placeOfDeparture", "sfz"})
    private String placeOfDeparture;

    /**
     * 目的站(识别项)
     *
     */
    @NullValidate
    @RecognitionConvert(keys = {"destination", "FirstDestinationStation"})
    @CheckConvert(keys = {"destination", "mdz"})
    private String destination;

    /**
     * 航线(识别项)
     *
     */
    @RecognitionConvert(keys = {"FlightSegment", "flightSegment"})
    @CheckConvert(keys = {"flightSegment", "hd"})
    private String flightSegment;

    /**
     * 承运人(识别项)
     */
    @RecognitionConvert(keys = {"carrier", "Carrier", "NameOfPassenger"})
    @CheckConvert(keys = {"carrier", "cyr"})
    private String carrier;

    /**
     * 航班号(识别项)
     *
     */
    @RecognitionConvert(keys = {"flightNum", "Flight"})
    @CheckConvert(keys = {"flightNum", "hbh"})
    private String flightNum;

    /**
     * 座位等级(识别项)
     *
     */
    @RecognitionConvert(keys = {"seatGrade", "Class"})
    @CheckConvert(keys = {"seatGrade", "zwdj"})
    private String seatGrade;

    /**
     * 座位等级名称
     *
     */
    @CheckConvert(keys = {"seatGradeName", "seat"})
    private String seatGradeName;

    /**
     * 承运日期
     */
    @CheckConvert(keys = {"kprq", "carrierDate", "cyrq"})
    @RecognitionConvert(keys = {"carrierDate", "CarrierDate"})
    private Date carrierDate;

    /**
     * 起飞时间(识别项)
     */
    @RecognitionConvert(keys = {"airTime", "DepartureTime"})
    @CheckConvert(keys = {"airTime", "qfsj"})
    private String airTime;

    /**
     * 票价基础
     */
    @RecognitionConvert(keys = {"FareBasis", "fareBasis"})
    @CheckConvert(keys = {"fareBasis", "kpjbkplb"})
    private String fareBasis;

    /**
     * 开票生效日期
     */
    @RecognitionConvert(keys = {"EffectiveDate", "effectiveDate"})
    @CheckConvert(keys = {"effectiveDate", "kpsxrq"})
    private Date effectiveDate;

    /**
     * 有效截至日期
     */
    @RecognitionConvert(keys = {"ExpirationDate", "expirationDate"})
    @CheckConvert(keys = {"expirationDate", "yxjzrq"})
    private Date expirationDate;

    /**
     * 免费行李(识别项)
     */
    @RecognitionConvert(keys = {"FreeBaggageAllowance", "freeBaggageAllowance"})
    @CheckConvert(keys = {"freeBaggageAllowance", "mfxle"})
    private String freeBaggageAllowance;

    /**
     * 票价
     */
    @CheckConvert(keys = {"ticketPrice"})
    @RecognitionConvert(keys = {"ticketPrice"})
    private BigDecimal ticketPrice;

    /**
     * 价税合计
     */
    private BigDecimal totalTaxInclAmount;

    /**
     * 票价金额(合计金额)(识别项)(查验项)
     *
     */
    @CheckConvert(keys = {"hjje", "invoiceAmount"})
    @RecognitionConvert(keys = {"Fare", "invoiceAmount", "TotalAmWithoutTax", "fare"})
    private BigDecimal invoiceAmount;

    /**
     * 燃油附加费(识别项)
     *
     */
    @RecognitionConvert(keys = {"FuelSurcharge", "fuelSurcharge", "fuel_surcharge"})
    private BigDecimal fuelSurcharge;

    /**
     * 增值税率(识别项)
     *
     */
    @RecognitionConvert(keys = {"VatRate", "taxRate"})
    @CheckConvert(keys = {"sl1", "taxRate"})
    private BigDecimal taxRate;

    /**
     * 增值税额(合计税额)(识别项)(查验项)
     *
     */
    @RecognitionConvert(keys = {"VatTaxAmount", "totalTaxAmount", "TotalTaxAm", "tax"})
    @CheckConvert(keys = {"taxAmount", "hjse"})
    private BigDecimal taxAmount;

    /**
     * 民航发展基金(识别项)
     *
     */
    @RecognitionConvert(keys = {"CivilAviationDevelopmentFund", "airportConstructionFee", "CivilAviationDevelopmentFund", "caac_development_fund"})
    private BigDecimal airportConstructionFee;

    /**
     * 其他税额(识别项)
     *
     */
    @NullValidate
    @CheckConvert(keys = {"otherTotalTaxAmount", "otherTaxAmount"})
    @RecognitionConvert(keys = {"OtherTaxes", "otherTotalTaxAmount", "other_taxes"})
    private BigDecimal otherTotalTaxAmount;

    /**
     * 价税合计(识别项)(查验项)
     *
     */
    @NullValidate
    @RecognitionConvert(keys = {"TotalAmount", "totalAmount", "TotalTax-includedAmount", "total"})
    @CheckConvert(keys = {"totalAmount", "jshj"})
    private BigDecimal totalAmount;

    /**
     * 电子客票号码(识别项)
     *
     */
    @RecognitionConvert(keys = {"ETicketNumber", "electronicTicketNum", "number"})
    @CheckConvert(keys = {"electronicTicketNum", "dzkphm", "ticketNo"})
    private String electronicTicketNum;

    /**
     * 校验码(识别项)(查验项)
     *
     */
    @RecognitionConvert(keys = {"VerificationCode", "checkCode"})
    @CheckConvert(keys = {"verificationCode", "yzm"})
    private String verificationCode;

    /**
     * 提示信息(识别项)
     *
     */
    @RecognitionConvert(keys = {"PromptInformation", "promptInformation"})
    @CheckConvert(keys = {"promptInformation", "tsxx"})
    private String promptInformation;

    /**
     * 保险费(识别项)
     *
     */
    @RecognitionConvert(keys = {"Insurance", "insurancePremium"})
    @CheckConvert(keys = {"insurancePremium", "bxf"})
    private String insurancePremium;

    /**
     * 销售单位代号(识别项)
     *
     */
    @RecognitionConvert(keys = {"AgentCode", "agentCode", "salesUnitCode"})
    @CheckConvert(keys = {"salesUnitCode", "xswddh"})
    private String salesUnitCode;

    /**
     * 填开单位(识别项)
     *
     */
    @RecognitionConvert(keys = {"IssueParty", "fillingUnit"})
    @CheckConvert(keys = {"fillingUnit", "tkdw"})
    private String fillingUnit;

    /**
     * 开票日期(识别项)
     */
    @NullValidate
    @RecognitionConvert(keys = {"IssueDate", "issueDate", "RequestTime", "date"})
    @CheckConvert(keys = {"issueDate", "kprq"})
    private Date issueDate;


    /**
     * 开票日期(识别项)
     */
    @NullValidate
    @RecognitionConvert(keys = {"IssueDate","issueDate","kprq","RequestTime","date"})
    @CheckConvert(keys = {"issueDate","kprq","invoiceDate"})
    private Date invoiceDate;
    /**
     * 销售方名称
     */

    @CheckConvert(keys = {"salerName", "xsfmc", "issue_by"})
    @RecognitionConvert(keys = {"NameOfSeller", "salerName", "SellerName"})
    private String sellerName;

    /**
     * 销售方纳税人识别号
     */

    @CheckConvert(keys = {"xsfsbh","salerTaxNo","xsfnsrsbh"})
    @RecognitionConvert(keys = {"salerTaxNo", "SellerIdNum"})
    private String salerTaxNo;

    /**
     * 购方名称
     */
    @CheckConvert(keys = {"buyerName", "gmfmc", "buyer"})
    @RecognitionConvert(keys = {"NameOfPurchaser", "buyerName", "BuyerName"})
    private String purchaserName;

    /**
     * 购方纳税人识别号
     */

    @RecognitionConvert(keys = {"UnifiedSocialCreditCodeOfPurchaser", "buyerTaxNo", "gmfnsrsbh","unifiedSocialCreditCodeOfPurchaser","BuyerIdNum","buyer_tax_id"})
    @CheckConvert(keys = {"unifiedSocialCreditCodeOfPurchaser","buyerTaxNo","gmfnsrsbh"})
    private String purchaserUnifiedSocialCreditCode;


    @CheckConvert(keys = {"originalInvoiceNo", "kjhzfpdydlzfphm"})
    private String originalInvoiceNo;

    /**
     * Has no key annotation of any kind; setRushRedReason is the only way this class changes it.
     */
    private String rushRedReason;

    @CheckConvert(keys = {"tdyslxDm", "specialTypeMark"})
    private String specialTypeMark;

    /**
     * A separate plain String with no annotation, kept apart from invoiceType; setting one never
     * changes the other.
     */
    private String type;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"Remarks","remark"})
    @CheckConvert(keys = {"bz","remark"})
    private String remark;

    /**
     * Held by reference: setItems stores the caller's JSONArray and getItems returns that same
     * object, so edits made through either side are visible to both.
     */
    private JSONArray items;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = {"issuer","drawer","Issuer"})
    @CheckConvert(keys = {"issuer","drawer","Issuer","kpr"})
    private String drawer;

    /**
     * 复核人
     */
    @CheckConvert(keys = {"Remitter","remitter","fhr"})
    private String remitter;

    /**
     * 收款人
     */
    @CheckConvert(keys = {"Payee","payee","skr"})
    private String payee;

    /**
     * The recognition keys issuer, drawer and Issuer also appear among the check keys, and the
     * check list adds kpr as a fourth alternative.
     */
    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * Remitter has check keys only, in two capitalisations plus fhr, and no recognition keys.
     */
    public String getRemitter() {
        return remitter;
    }

    public void setRemitter(String remitter) {
        this.remitter = remitter;
    }

    /**
     * Payee, like remitter, has check keys only; the value is a plain String with no format rule
     * here.
     */
    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    /**
     * The check list offers three key alternatives and the recognition list two, and only
     * salerTaxNo appears in both.
     */
    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the annotation-free type field; it is independent of getInvoiceType.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Same sharing rule as getInvoiceDate: the caller receives the very Date held here.
     */
    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    /**
     * May be null whenever none of its two check keys was supplied and the setter was never
     * called.
     */
    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Stores the given array without copying; passing null simply clears the reference.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Has no key annotation, so the invoice type is set only through this setter and is not
     * derived from any field.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Returns the batch number exactly as last set; the class applies no generation or formatting.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Can return null, since the field is a boxed Long with no default.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public String getGpOrderNo() {
        return gpOrderNo;
    }

    public void setGpOrderNo(String gpOrderNo) {
        this.gpOrderNo = gpOrderNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * The recognition keys for customerName include NameOfPassenger, a key that the carrier
     * field's recognition list also names.
     */
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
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

    public String getFlightSegment() {
        return flightSegment;
    }

    public void setFlightSegment(String flightSegment) {
        this.flightSegment = flightSegment;
    }

    /**
     * Carrier recognition keys include NameOfPassenger alongside carrier and Carrier, overlapping
     * with customerName.
     */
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
     * seatGrade and seatGradeName are stored separately; setting the grade does not fill in its
     * name.
     */
    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * The check keys for carrierDate include kprq, which is also a check key of issueDate and
     * invoiceDate, so all three annotations name it.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    /**
     * airTime is kept as a String, not a Date, so the text is stored exactly as given.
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

    /**
     * Returns the shared Date instance, like the other Date getters in this class.
     */
    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    /**
     * No ordering against effectiveDate is enforced; any pair of dates is accepted.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Free baggage allowance is free text, not a number, so units stay inside the string.
     */
    public String getFreeBaggageAllowance() {
        return freeBaggageAllowance;
    }

    public void setFreeBaggageAllowance(String freeBaggageAllowance) {
        this.freeBaggageAllowance = freeBaggageAllowance;
    }

    /**
     * Check keys are hjje and invoiceAmount; recognition accepts four names, including Fare and
     * TotalAmWithoutTax.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * fuelSurcharge has recognition keys only and no check keys.
     */
    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    /**
     * Stored as a BigDecimal with whatever scale the caller passes; the class does not normalise
     * it.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * taxAmount is not computed from invoiceAmount and taxRate; all three are set independently.
     */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Like fuelSurcharge, this amount lists recognition keys only.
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

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Recognition keys include the generic name number besides ETicketNumber and
     * electronicTicketNum.
     */
    public String getElectronicTicketNum() {
        return electronicTicketNum;
    }

    public void setElectronicTicketNum(String electronicTicketNum) {
        this.electronicTicketNum = electronicTicketNum;
    }

    /**
     * The recognition list uses checkCode while the check list uses verificationCode and yzm, so
     * the two lists share no key.
     */
    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getPromptInformation() {
        return promptInformation;
    }

    public void setPromptInformation(String promptInformation) {
        this.promptInformation = promptInformation;
    }

    /**
     * insurancePremium is a String even though the other money fields are BigDecimal, so no
     * numeric parsing happens here.
     */
    public String getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(String insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getSalesUnitCode() {
        return salesUnitCode;
    }

    public void setSalesUnitCode(String salesUnitCode) {
        this.salesUnitCode = salesUnitCode;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    /**
     * The getter name follows the field sellerName, while the keys include salerName and the tax
     * number field is salerTaxNo.
     */
    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public void setPurchaserName(String purchaserName) {
        this.purchaserName = purchaserName;
    }

    /**
     * Recognition lists six keys, including gmfnsrsbh and buyer_tax_id, and the check list three
     * of them.
     */
    public String getPurchaserUnifiedSocialCreditCode() {
        return purchaserUnifiedSocialCreditCode;
    }

    public void setPurchaserUnifiedSocialCreditCode(String purchaserUnifiedSocialCreditCode) {
        this.purchaserUnifiedSocialCreditCode = purchaserUnifiedSocialCreditCode;
    }

    /**
     * Returns the unannotated reason field, null until setRushRedReason is called.
     */
    public String getRushRedReason() {
        return rushRedReason;
    }

    public void setRushRedReason(String rushRedReason) {
        this.rushRedReason = rushRedReason;
    }

    /**
     * seatGradeName has check keys only (seatGradeName, seat) and no recognition keys.
     */
    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    /**
     * ticketPrice uses the single key ticketPrice in both annotation lists.
     */
    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    /**
     * Returns only what setTotalTaxInclAmount stored; it is never derived from totalAmount or the
     * other amounts.
     */
    public BigDecimal getTotalTaxInclAmount() {
        return totalTaxInclAmount;
    }

    public void setTotalTaxInclAmount(BigDecimal totalTaxInclAmount) {
        this.totalTaxInclAmount = totalTaxInclAmount;
    }
}
