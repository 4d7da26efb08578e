/*
 * Holds the fields of one receipt as plain mutable state, with a public no-argument constructor, a
 * getter and setter per field, and no other logic. Most fields carry @OverseaMerge, and many carry
 * @RecognitionConvert with a list of alternative key names; for example, invoiceNo lists "number",
 * "invoiceNo" and "invoiceNumber". The class never reads these annotations itself, so it does not
 * parse, validate or merge anything. Only invoiceType and totalAmount carry @NullValidate. Up to
 * five tax breakdown groups are held as separate numbered String fields, while line detail is kept
 * as a JSONArray in items.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海外发票
 */
public class OverseaReceipt {
	/**
	 * 序列号
	 */
	@OverseaMerge
	private String serialNo;

	/**
	 * AWS 流水号
	 */
	private String awsSerialNo;
	/**
	 * 发票代码
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"code", "invoiceCode"})
	private String invoiceCode;
	/**
	 * 发票号码
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"number", "invoiceNo", "invoiceNumber"})
	private String invoiceNo;
	/**
	 * 开票日期
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"date", "invoiceDate"})
	private Date invoiceDate;
	/**
	 * 到期日
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"duedate", "dueDate"})
	private Date dueDate;
	/**
	 * 销售方，即开票方
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"seller", "salerName", "billFromName"})
	private String salerName;
	/**
	 * 购买方，即收票方
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"buyer", "buyerName", "billToName"})
	private String buyerName;
	/**
	 * 订单号
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"orderNo", "purchaseOrderNumber"})
	private String orderNo;
	/**
	 * 发票类型
	 */
	@NullValidate
	private Long invoiceType;
	/**
	 * 币种
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"currency"})
	private String currencyName;
	/**
	 * 发票方向
	 */
	@RecognitionConvert(keys = {"orientation", "rotationAngle"})
	private BigDecimal rotationAngle;
	/**
	 * 地区
	 */
	private String region;
	/**
	 * 分辨率
	 */
	private String pixel;
	/**
	 * 总金额
	 */
	@NullValidate
	@OverseaMerge
	@RecognitionConvert(keys = {"total", "totalAmount"})
	private BigDecimal totalAmount;
	/**
	 * 金额
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"invoiceAmount", "totalNetAmount"})
	private BigDecimal invoiceAmount;
	/**
	 * 总税金
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"taxAmount", "totalTaxAmount"})
	private BigDecimal totalTaxAmount;
	/**
	 * 收票方地址
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"buyerAddress", "billToComposite"})
	private String buyerAddress;
	/**
	 * 收票方银行账号
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"buyerAccount", "billToBankAccount"})
	private String buyerAccount;
	/**
	 * 收票方税号
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"buyerTaxNo", "billToTaxIdentificationNumber"})
	private String buyerTaxNo;
	/**
	 * 开票方税号
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"salerTaxNo", "billFromTaxIdentificationNumber"})
	private String salerTaxNo;
	/**
	 * 开票方地址
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"salerAddress", "billFromComposite"})
	private String salerAddress;
	/**
	 * 开票方银行账号
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"salerAccount", "billFromBankAccount"})
	private String salerAccount;
	/**
	 * 付款方式
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"paymentType", "paymentMethod"})
	private String paymentType;
	/**
	 * 国家
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"country", "billToCountry", "billFromCountry"})
	private String country;
	/**
	 * 采购订单编号
	 */
	@OverseaMerge
	private String purchaseOrderNumber;
	/**
	 * 交货日期
	 */
	@OverseaMerge
	private Date deliveryDate;
	/**
	 * 送货单编号
	 */
	@OverseaMerge
	private String deliverNoteNumber;
	/**
	 * 备注
	 */
	@OverseaMerge
	private String remark;

	@OverseaMerge
	private String taxType1;

	@OverseaMerge
	private String taxRate1;

	@OverseaMerge
	private String taxAmount1;

	@OverseaMerge
	private String invoiceAmount1;

	/**
	 * Group 2 uses the same four-field layout as group 1. Any group whose setters are never called
	 * keeps the default null in all four fields.
	 */
	@OverseaMerge
	private String taxType2;

	@OverseaMerge
	private String taxRate2;

	@OverseaMerge
	private String taxAmount2;

	@OverseaMerge
	private String invoiceAmount2;

	@OverseaMerge
	private String taxType3;

	@OverseaMerge
	private String taxRate3;

	@OverseaMerge
	private String taxAmount3;

	@OverseaMerge
	private String invoiceAmount3;

	@OverseaMerge
	private String taxType4;

	@OverseaMerge
	private String taxRate4;

	@OverseaMerge
	private String taxAmount4;

	@OverseaMerge
	private String invoiceAmount4;

	@OverseaMerge
	private String taxType5;

	@OverseaMerge
	private String taxRate5;

	@OverseaMerge
	private String taxAmount5;

	@OverseaMerge
	private String invoiceAmount5;
	/**
	 * 开票方市
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"salerCity", "billFromCity"})
	private String salerCity;
	/**
	 * 开票方电话
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"salerTelephone", "billFromTelephone"})
	private String salerTelephone;
	/**
	 * 开票方州/省
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"salerState", "billFromStateOrProvince"})
	private String salerState;
	/**
	 * 发票名称
	 */
	@OverseaMerge
	@RecognitionConvert(keys = {"invoiceTitle", "nameOfInvoice"})
	private String invoiceTitle;

	/**
	 * 当前发票第几页
	 */
	@RecognitionConvert(keys = {"page"})
	private String pageNo;

	/**
	 * 发票明细
	 */
	private JSONArray items;

	/**
	 * Sets nothing, so every field, including items, starts as null until its setter runs. Callers
	 * reading amounts, dates or items must allow for null.
	 */
	public OverseaReceipt() {
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getAwsSerialNo() {
		return awsSerialNo;
	}

	public void setAwsSerialNo(String awsSerialNo) {
		this.awsSerialNo = awsSerialNo;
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

	public Long getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(Long invoiceType) {
		this.invoiceType = invoiceType;
	}

	public BigDecimal getRotationAngle() {
		return rotationAngle;
	}

	public void setRotationAngle(BigDecimal rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPixel() {
		return pixel;
	}

	public void setPixel(String pixel) {
		this.pixel = pixel;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public String getSalerName() {
		return salerName;
	}

	public void setSalerName(String salerName) {
		this.salerName = salerName;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	/**
	 * The key list for orderNo includes "purchaseOrderNumber", the same name as the separate
	 * purchaseOrderNumber field, which has no key list of its own. In this class the two fields
	 * are set independently, so they can hold different values.
	 */
	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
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

	public String getBuyerAddress() {
		return buyerAddress;
	}

	public void setBuyerAddress(String buyerAddress) {
		this.buyerAddress = buyerAddress;
	}

	public String getBuyerAccount() {
		return buyerAccount;
	}

	public void setBuyerAccount(String buyerAccount) {
		this.buyerAccount = buyerAccount;
	}

	public String getBuyerTaxNo() {
		return buyerTaxNo;
	}

	public void setBuyerTaxNo(String buyerTaxNo) {
		this.buyerTaxNo = buyerTaxNo;
	}

	public String getSalerAddress() {
		return salerAddress;
	}

	public void setSalerAddress(String salerAddress) {
		this.salerAddress = salerAddress;
	}

	public String getSalerAccount() {
		return salerAccount;
	}

	public void setSalerAccount(String salerAccount) {
		this.salerAccount = salerAccount;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * The key list for country names both the buyer-side and seller-side country keys, yet there
	 * is only one field. At most one country value is held per receipt.
	 */
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	/**
	 * deliveryDate, invoiceDate and dueDate are java.util.Date, which is mutable. The getters
	 * return the stored object and the setters keep the passed one, so changing either changes
	 * this receipt.
	 */
	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getDeliverNoteNumber() {
		return deliverNoteNumber;
	}

	public void setDeliverNoteNumber(String deliverNoteNumber) {
		this.deliverNoteNumber = deliverNoteNumber;
	}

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

	public String getTaxType1() {
		return taxType1;
	}

	public void setTaxType1(String taxType1) {
		this.taxType1 = taxType1;
	}

	public String getTaxRate1() {
		return taxRate1;
	}

	public void setTaxRate1(String taxRate1) {
		this.taxRate1 = taxRate1;
	}

	public String getTaxAmount1() {
		return taxAmount1;
	}

	public void setTaxAmount1(String taxAmount1) {
		this.taxAmount1 = taxAmount1;
	}

	public String getInvoiceAmount1() {
		return invoiceAmount1;
	}

	public void setInvoiceAmount1(String invoiceAmount1) {
		this.invoiceAmount1 = invoiceAmount1;
	}

	public String getTaxType2() {
		return taxType2;
	}

	public void setTaxType2(String taxType2) {
		this.taxType2 = taxType2;
	}

	public String getTaxRate2() {
		return taxRate2;
	}

	public void setTaxRate2(String taxRate2) {
		this.taxRate2 = taxRate2;
	}

	public String getTaxAmount2() {
		return taxAmount2;
	}

	public void setTaxAmount2(String taxAmount2) {
		this.taxAmount2 = taxAmount2;
	}

	public String getInvoiceAmount2() {
		return invoiceAmount2;
	}

	public void setInvoiceAmount2(String invoiceAmount2) {
		this.invoiceAmount2 = invoiceAmount2;
	}

	public String getTaxType3() {
		return taxType3;
	}

	public void setTaxType3(String taxType3) {
		this.taxType3 = taxType3;
	}

	public String getTaxRate3() {
		return taxRate3;
	}

	public void setTaxRate3(String taxRate3) {
		this.taxRate3 = taxRate3;
	}

	public String getTaxAmount3() {
		return taxAmount3;
	}

	public void setTaxAmount3(String taxAmount3) {
		this.taxAmount3 = taxAmount3;
	}

	public String getInvoiceAmount3() {
		return invoiceAmount3;
	}

	public void setInvoiceAmount3(String invoiceAmount3) {
		this.invoiceAmount3 = invoiceAmount3;
	}

	public String getTaxType4() {
		return taxType4;
	}

	public void setTaxType4(String taxType4) {
		this.taxType4 = taxType4;
	}

	public String getTaxRate4() {
		return taxRate4;
	}

	public void setTaxRate4(String taxRate4) {
		this.taxRate4 = taxRate4;
	}

	public String getTaxAmount4() {
		return taxAmount4;
	}

	public void setTaxAmount4(String taxAmount4) {
		this.taxAmount4 = taxAmount4;
	}

	public String getInvoiceAmount4() {
		return invoiceAmount4;
	}

	public void setInvoiceAmount4(String invoiceAmount4) {
		this.invoiceAmount4 = invoiceAmount4;
	}

	public String getTaxType5() {
		return taxType5;
	}

	public void setTaxType5(String taxType5) {
		this.taxType5 = taxType5;
	}

	public String getTaxRate5() {
		return taxRate5;
	}

	public void setTaxRate5(String taxRate5) {
		this.taxRate5 = taxRate5;
	}

	public String getTaxAmount5() {
		return taxAmount5;
	}

	public void setTaxAmount5(String taxAmount5) {
		this.taxAmount5 = taxAmount5;
	}

	public String getInvoiceAmount5() {
		return invoiceAmount5;
	}

	public void setInvoiceAmount5(String invoiceAmount5) {
		this.invoiceAmount5 = invoiceAmount5;
	}

	public String getSalerCity() {
		return salerCity;
	}

	public void setSalerCity(String salerCity) {
		this.salerCity = salerCity;
	}

	public String getSalerTelephone() {
		return salerTelephone;
	}

	public void setSalerTelephone(String salerTelephone) {
		this.salerTelephone = salerTelephone;
	}

	public String getSalerState() {
		return salerState;
	}

	public void setSalerState(String salerState) {
		this.salerState = salerState;
	}

	public String getInvoiceTitle() {
		return invoiceTitle;
	}

	public void setInvoiceTitle(String invoiceTitle) {
		this.invoiceTitle = invoiceTitle;
	}

	public String getPageNo() {
		return pageNo;
	}

	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * Returns the stored JSONArray itself, not a copy. Callers that add or remove entries change
	 * this receipt's detail lines directly. The result is null until setItems is called.
	 */
	public JSONArray getItems() {
		return items;
	}

	/**
	 * Keeps the passed array by reference. Later changes made through the caller's handle show up
	 * here as well, and passing null clears the detail lines.
	 */
	public void setItems(JSONArray items) {
		this.items = items;
	}
}
