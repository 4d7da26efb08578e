/*
 * Holds the fields of a toll-road invoice as a mutable bean built on Invoice, with one getter and
 * one setter per field and no other logic. Most fields carry CheckConvert and/or
 * RecognitionConvert annotations, and each annotation's keys array lists alternative names for the
 * value. Every one of these lists also includes the field's own name. Two fields also carry
 * NullValidate. No accessor validates, trims, copies or converts its value, so null and empty
 * strings pass through unchanged.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通行费发票
 */
public class TollInvoice extends Invoice {

	/**
	 * invoiceCode and invoiceNo are the only fields marked NullValidate. Each also has two key
	 * lists that name different alternatives for the same value: for example, "fpdm" under
	 * CheckConvert and "code" under RecognitionConvert both sit beside "invoiceCode".
	 */
	@NullValidate
	@CheckConvert(keys = { "fpdm", "invoiceCode" })
	@RecognitionConvert(keys = { "code", "invoiceCode" })
	private String invoiceCode;
	@NullValidate
	@CheckConvert(keys = { "fphm", "invoiceNo" })
	@RecognitionConvert(keys = { "number", "invoiceNo" })
	private String invoiceNo;
	/**
	 * numberConfirm and codeConfirm have only a RecognitionConvert list, which gives a camelCase
	 * and a snake_case spelling of the same name; they have no CheckConvert list.
	 */
	@RecognitionConvert(keys = { "numberConfirm", "number_confirm" })
	private String numberConfirm;
	@RecognitionConvert(keys = { "codeConfirm", "code_confirm" })
	private String codeConfirm;
	@CheckConvert(keys = { "gfmc", "buyerName" })
	@RecognitionConvert(keys = { "buyer", "buyerName" })
	private String buyerName;
	@CheckConvert(keys = { "gfsbh", "buyerTaxNo" })
	@RecognitionConvert(keys = { "buyer_tax_id", "buyerTaxNo" })
	private String buyerTaxNo;
	@CheckConvert(keys = { "jym", "checkCode" })
	@RecognitionConvert(keys = { "check_code", "checkCode" })
	private String checkCode;
	@CheckConvert(keys = { "xfmc", "salerName" })
	@RecognitionConvert(keys = { "seller", "salerName" })
	private String salerName;
	@CheckConvert(keys = { "xfsbh", "salerTaxNo" })
	@RecognitionConvert(keys = { "seller_tax_id", "salerTaxNo" })
	private String salerTaxNo;
	@CheckConvert(keys = { "xsfdzdh", "salerAddressPhone" })
	@RecognitionConvert(keys = { "seller_addr_tel", "salerAddressPhone" })
	private String salerAddressPhone;
	/**
	 * salerAccount is the only field whose CheckConvert list has four keys, and its own name is
	 * second in that list rather than at either end.
	 */
	@CheckConvert(keys = { "salerBankAccount", "salerAccount", "salerBanknameAccount", "xsfyhzh" })
	@RecognitionConvert(keys = { "seller_bank_account", "salerAccount" })
	private String salerAccount;
	/**
	 * originalSalerTaxNo and originalSalerName have no annotations, so this class gives them no
	 * key list; they are set only through their setters.
	 */
	private String originalSalerTaxNo;
	private String originalSalerName;
	@CheckConvert(keys = { "gmfdzdh", "buyerAddressPhone" })
	@RecognitionConvert(keys = { "buyer_addr_tel", "buyerAddressPhone" })
	private String buyerAddressPhone;
	@CheckConvert(keys = { "gmfyhzh", "buyerAccount" })
	@RecognitionConvert(keys = { "buyer_bank_account", "buyerAccount" })
	private String buyerAccount;
	/**
	 * invoiceAmount is the only BigDecimal field. It keeps the scale of whatever value is set, so
	 * 10.5 and 10.50 stay unequal under equals, although compareTo treats them as equal.
	 */
	@CheckConvert(keys = { "invoiceAmount", "invoiceMoney", "je" })
	@RecognitionConvert(keys = { "pretax_amount", "invoiceAmount" })
	private BigDecimal invoiceAmount;
	@CheckConvert(keys = { "proxyMark", "kjlx" })
	@RecognitionConvert(keys = { "agent_mark", "proxyMark" })
	private String proxyMark;
	// 作废标志
	private String cancellationMark;
	// 发票状态
	@CheckConvert(keys = { "invoiceState", "invoiceStatus" })
	private String invoiceStatus;
	/**
	 * remark, reviewer and type have no annotations and therefore no alternative keys.
	 */
	private String remark;
	/**
	 * drawer has only a RecognitionConvert list, with "issuer" and "drawer" as its keys.
	 */
	@RecognitionConvert(keys = { "issuer", "drawer" })
	private String drawer;
	private String reviewer;
	private String type;
	/**
	 * invalidDate, authenticateTime and selectTime are mutable java.util.Date values. Their
	 * accessors store and return the same instance, so changing a returned Date also changes this
	 * invoice.
	 */
	@CheckConvert(keys = { "invalidDate", "zfrq" })
	private Date invalidDate;
	private String payee;
	/**
	 * taxPeriod is kept as a String, not a Date, so no date parsing happens when it is set.
	 */
	@CheckConvert(keys = { "ssq", "taxPeriod" })
	private String taxPeriod;
	/**
	 * deductionFlag, deductionPurpose and authenticateFlag have no key lists; they hold whatever
	 * string a caller passes in.
	 */
	private String deductionFlag;
	private String deductionPurpose;
	private String authenticateFlag;
	@CheckConvert(keys = { "rzrq", "authenticateTime" })
	private Date authenticateTime;
	@CheckConvert(keys = { "gxsj", "selectTime" })
	private Date selectTime;
	/**
	 * accountDate is a String like taxPeriod and has no annotation, unlike the Date-typed fields
	 * around it.
	 */
	private String accountDate;
	@CheckConvert(keys = { "glzt", "manageStatus" })
	private String manageStatus;
	private String mainGoodsName;
	private String checkStatus;
	/**
	 * items is a fastjson JSONArray held by reference. getItems returns that same array, so
	 * elements a caller adds or removes show up on this invoice.
	 */
	private JSONArray items;
	/**
	 * continuousNo lists its camelCase and snake_case names under RecognitionConvert; its
	 * accessors below override Invoice's.
	 */
	@RecognitionConvert(keys = { "continuousNo", "continuous_no" })
	private String continuousNo;
	//销货清单是否完整,Y代表已完整开具,N代表明细未完整开具
	private String salelistComplete;
	//销货清单总金额
	private String salelistSum;
	private String isSaleListInvoice; // 是否清单发票 Y/N
	/**
	 * specialTypeMark's CheckConvert list has a single key, its own name.
	 */
	@CheckConvert(keys = { "specialTypeMark" })
	private String specialTypeMark;
	private String invoiceSource;	//发票来源
	private String invoiceRiskLevel; //稽核结果风险
	/**
	 * sourceArea has no annotation and is only set through its setter.
	 */
	private String sourceArea;
	@CheckConvert(keys = { "tspz", "specialInvoiceType" })
	private String specialInvoiceType;	//特殊票种

	/**
	 * The proxy-seller accessors come before the fields they use. Java allows this because
	 * declaration order matters only for field initializers, and these fields have none.
	 */
	public String getProxySalerTaxNo() {
		return proxySalerTaxNo;
	}

	public void setProxySalerTaxNo(String proxySalerTaxNo) {
		this.proxySalerTaxNo = proxySalerTaxNo;
	}

	public String getProxySalerName() {
		return proxySalerName;
	}

	public void setProxySalerName(String proxySalerName) {
		this.proxySalerName = proxySalerName;
	}
	/**
	 * proxySalerTaxNo and proxySalerName each have only a CheckConvert list, whose first key
	 * differs from the field name.
	 */
	@CheckConvert(keys = { "dkXsfsbh", "proxySalerTaxNo" })
	private String proxySalerTaxNo;
	@CheckConvert(keys = { "dkXsfmc", "proxySalerName" })
	private String proxySalerName;

	public String getSpecialTypeMark() {
		return specialTypeMark;
	}

	/**
	 * specialInvoiceType and specialTypeMark are separate fields with separate CheckConvert lists,
	 * so setting one leaves the other unchanged.
	 */
	public String getSpecialInvoiceType() {
		return specialInvoiceType;
	}

	public void setSpecialInvoiceType(String specialInvoiceType) {
		this.specialInvoiceType = specialInvoiceType;
	}

	public void setSpecialTypeMark(String specialTypeMark) {
		this.specialTypeMark = specialTypeMark;
	}

	public String getSourceArea() {
		return sourceArea;
	}

	public void setSourceArea(String sourceArea) {
		this.sourceArea = sourceArea;
	}

	public String getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(String checkStatus) {
		this.checkStatus = checkStatus;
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

	public String getNumberConfirm() {
		return numberConfirm;
	}

	public void setNumberConfirm(String numberConfirm) {
		this.numberConfirm = numberConfirm;
	}

	public String getCodeConfirm() {
		return codeConfirm;
	}

	public void setCodeConfirm(String codeConfirm) {
		this.codeConfirm = codeConfirm;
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

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public String getSalerName() {
		return salerName;
	}

	public void setSalerName(String salerName) {
		this.salerName = salerName;
	}

	public String getSalerTaxNo() {
		return salerTaxNo;
	}

	public void setSalerTaxNo(String salerTaxNo) {
		this.salerTaxNo = salerTaxNo;
	}

	public String getSalerAddressPhone() {
		return salerAddressPhone;
	}

	public void setSalerAddressPhone(String salerAddressPhone) {
		this.salerAddressPhone = salerAddressPhone;
	}

	public String getSalerAccount() {
		return salerAccount;
	}

	public void setSalerAccount(String salerAccount) {
		this.salerAccount = salerAccount;
	}

	public String getBuyerAddressPhone() {
		return buyerAddressPhone;
	}

	public void setBuyerAddressPhone(String buyerAddressPhone) {
		this.buyerAddressPhone = buyerAddressPhone;
	}

	public String getBuyerAccount() {
		return buyerAccount;
	}

	public void setBuyerAccount(String buyerAccount) {
		this.buyerAccount = buyerAccount;
	}

	public BigDecimal getInvoiceAmount() {
		return invoiceAmount;
	}

	public void setInvoiceAmount(BigDecimal invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}

	public String getProxyMark() {
		return proxyMark;
	}

	public void setProxyMark(String proxyMark) {
		this.proxyMark = proxyMark;
	}

	public String getCancellationMark() {
		return cancellationMark;
	}

	public void setCancellationMark(String cancellationMark) {
		this.cancellationMark = cancellationMark;
	}
	

	public String getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(String invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDrawer() {
		return drawer;
	}

	public void setDrawer(String drawer) {
		this.drawer = drawer;
	}

	public String getReviewer() {
		return reviewer;
	}

	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getInvalidDate() {
		return invalidDate;
	}

	public void setInvalidDate(Date invalidDate) {
		this.invalidDate = invalidDate;
	}

	public String getPayee() {
		return payee;
	}

	public void setPayee(String payee) {
		this.payee = payee;
	}

	public String getDeductionFlag() {
		return deductionFlag;
	}

	public void setDeductionFlag(String deductionFlag) {
		this.deductionFlag = deductionFlag;
	}

	public String getDeductionPurpose() {
		return deductionPurpose;
	}

	public void setDeductionPurpose(String deductionPurpose) {
		this.deductionPurpose = deductionPurpose;
	}

	public String getAuthenticateFlag() {
		return authenticateFlag;
	}

	public void setAuthenticateFlag(String authenticateFlag) {
		this.authenticateFlag = authenticateFlag;
	}

	public Date getAuthenticateTime() {
		return authenticateTime;
	}

	public void setAuthenticateTime(Date authenticateTime) {
		this.authenticateTime = authenticateTime;
	}

	public Date getSelectTime() {
		return selectTime;
	}

	public void setSelectTime(Date selectTime) {
		this.selectTime = selectTime;
	}

	public String getManageStatus() {
		return manageStatus;
	}

	public void setManageStatus(String manageStatus) {
		this.manageStatus = manageStatus;
	}

	public String getMainGoodsName() {
		return mainGoodsName;
	}

	public void setMainGoodsName(String mainGoodsName) {
		this.mainGoodsName = mainGoodsName;
	}

	public String getTaxPeriod() {
		return taxPeriod;
	}

	public void setTaxPeriod(String taxPeriod) {
		this.taxPeriod = taxPeriod;
	}
	
	public String getAccountDate() {
		return accountDate;
	}

	public void setAccountDate(String accountDate) {
		this.accountDate = accountDate;
	}

	public JSONArray getItems() {
		return items;
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}
	public String getOriginalSalerTaxNo() {
		return originalSalerTaxNo;
	}

	public void setOriginalSalerTaxNo(String originalSalerTaxNo) {
		this.originalSalerTaxNo = originalSalerTaxNo;
	}

	public String getOriginalSalerName() {
		return originalSalerName;
	}

	public void setOriginalSalerName(String originalSalerName) {
		this.originalSalerName = originalSalerName;
	}

	/**
	 * This overrides Invoice's getter, so a call made through an Invoice reference returns this
	 * class's continuousNo field.
	 */
	@Override
	public String getContinuousNo() {
		return continuousNo;
	}

	/**
	 * This overrides Invoice's setter, so a value set through an Invoice reference is stored in
	 * this class's continuousNo field.
	 */
	@Override
	public void setContinuousNo(String continuousNo) {
		this.continuousNo = continuousNo;
	}

	/**
	 * The value is stored as given; nothing here limits it to Y or N.
	 */
	public String getSalelistComplete() {
		return salelistComplete;
	}

	public void setSalelistComplete(String salelistComplete) {
		this.salelistComplete = salelistComplete;
	}

	/**
	 * salelistSum is a String rather than a BigDecimal, so a caller must parse it before doing
	 * arithmetic.
	 */
	public String getSalelistSum() {
		return salelistSum;
	}

	public void setSalelistSum(String salelistSum) {
		this.salelistSum = salelistSum;
	}

	/**
	 * With the get prefix on an is-name, JavaBeans property introspection names this property
	 * "isSaleListInvoice", not "saleListInvoice".
	 */
	public String getIsSaleListInvoice() {
		return isSaleListInvoice;
	}

	public void setIsSaleListInvoice(String isSaleListInvoice) {
		this.isSaleListInvoice = isSaleListInvoice;
	}

	public String getInvoiceSource() {
		return invoiceSource;
	}

	public void setInvoiceSource(String invoiceSource) {
		this.invoiceSource = invoiceSource;
	}

	/**
	 * invoiceRiskLevel and invoiceSource have no annotations and are only set through their
	 * setters.
	 */
	public String getInvoiceRiskLevel() {
		return invoiceRiskLevel;
	}

	public void setInvoiceRiskLevel(String invoiceRiskLevel) {
		this.invoiceRiskLevel = invoiceRiskLevel;
	}
}
