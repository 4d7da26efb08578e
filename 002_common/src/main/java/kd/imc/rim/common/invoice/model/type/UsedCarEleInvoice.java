/*
 * Holds the fields of a used-car sales invoice as a plain bean extending Invoice, with getters and
 * setters and no other logic. Most fields carry CheckConvert, RecognitionConvert or both, each
 * naming alternative keys for that field. These are often the field's own name alongside short
 * lowercase and capitalized variants, and only invoiceNo also carries NullValidate. The status,
 * deduction, authentication, source and risk fields carry no annotations at all. Every accessor
 * stores or returns the value as given, with no copying, trimming or null check, so null is
 * accepted everywhere.
 */
package kd.imc.rim.common.invoice.model.type;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 二手车销售统一发票
 *
 */
public class UsedCarEleInvoice extends Invoice {

	/***
	 * 发票号码
	 */
	@NullValidate
	@CheckConvert(keys = { "fphm", "invoiceNo" })
	@RecognitionConvert(keys = { "number", "invoiceNo" })
	private String invoiceNo;

	/**
	 * 购方电话
	 */
	@CheckConvert(keys = { "gfDh", "buyerPhone", "buyerPhoneNumber", "gmfdh"})
	@RecognitionConvert(keys = {"BuyerTelNum", "buyerPhoneNumber" })
	private String buyerPhoneNumber;

	/***
	 * 购方名称
	 */
	@CheckConvert(keys = { "buyerUnitOrIndividual", "buyerName", "gfMc", "gmfmc" })
	@RecognitionConvert(keys = { "buyer", "buyerName", "BuyerName" })
	private String buyerName;
	
	
	/***
	 * 购方代码/身份证号
	 */
	@CheckConvert(keys = { "buyerUnitCodeOrIdNo", "buyerIdNo", "gfDm", "buyerTaxNo", "gmfnsrsbh" })
	@RecognitionConvert(keys = { "buyer_id", "buyerIdNo", "buyerTaxNo",
			"BuyerIdNum" })
	private String buyerIdNo;
	
	/**
	 * 购方纳税识别号
	 */
	@CheckConvert(keys = { "buyerUnitCodeOrIdNo", "buyerIdNo", "buyerTaxNo", "gfDm", "gmfnsrsbh" })
	@RecognitionConvert(keys = { "buyer_id", "buyerIdNo", "buyerTaxNo",
			"BuyerIdNum" })
	private String buyerTaxNo;
	
	/**
	 * 购方地址
	 */
	@CheckConvert(keys = { "buyerUnitOrIndividualAddress", "buyerAddress", "gfDz", "gmfdz" })
	@RecognitionConvert(keys = { "buyer_address", "buyerAddress", "BuyerAddr" })
	private String buyerAddress;

	/***
	 * 销方名称
	 */
	@CheckConvert(keys = { "sellerUnitOrIndividual", "salerName", "xfMc", "xsfmc" })
	@RecognitionConvert(keys = { "seller", "salerName", "SellerName" })
	private String salerName;

	/**
	 * 销方电话
	 */
	@CheckConvert(keys = { "sellerPhone", "salerPhoneNumber", "xfDh", "xsfdh" })
	@RecognitionConvert(keys = { "SellerTelNum", "salerPhoneNumber" })
	private String salerPhoneNumber;

	/***
	 * 销方代码
	 */
	@CheckConvert(keys = { "sellerUnitCodeOrIdNo", "salerIdNo", "salerIdNO",
			"salerTaxNo", "xfDm", "xsfnsrsbh" })
	@RecognitionConvert(keys = { "seller_id", "salerIdNo", "salerIdNO",
			"salerTaxNo", "SellerIdNum" })
	private String salerIdNo;

	/***
	 * 销方纳税识别号
	 */
	@CheckConvert(keys = { "sellerUnitCodeOrIdNo", "salerIdNo", "salerIdNO",
			"salerTaxNo", "xfDm", "xsfnsrsbh" })
	@RecognitionConvert(keys = { "seller_id", "salerIdNo", "salerIdNO",
			"salerTaxNo", "SellerIdNum" })
	private String salerTaxNo;
	
	/***
	 * 销方地址
	 */
	@CheckConvert(keys = { "sellerUnitOrIndividualAddress", "salerAddress", "xfDz", "xhfdz" })
	@RecognitionConvert(keys = { "seller_address", "salerAddress", "SellerAddr" })
	private String salerAddress;

	/**
	 * 车牌号
	 */
	@CheckConvert(keys = { "licensePlate", "licensePlateNumber","cphm","cpzh" })
	@RecognitionConvert(keys = { "license_plate", "licensePlateNumber", "LicensePlateNo" })
	private String licensePlateNumber;

	/**
	 * 登记证号
	 */
	@CheckConvert(keys = { "registrationNo", "registrationNumber","djzh" })
	@RecognitionConvert(keys = { "registration_number", "registrationNumber", "RegistrationNo" })
	private String registrationNumber;

	/**
	 * 车辆类型
	 */
	@CheckConvert(keys = { "vehicleType","cllx", "VehicleType" })
	private String vehicleType;

	/**
	 * 车辆识别号
	 */
	@CheckConvert(keys = { "vehicleIdentificationNo","clsbh" ,"clsbdh"})
	@RecognitionConvert(keys = { "car_code", "vehicleIdentificationNo", "VehicleIdentificationNumberFrameNumber" })
	private String vehicleIdentificationNo;

	/***
	 * 品牌厂牌型号
	 */
	@CheckConvert(keys = { "bandModel", "brandModel","cpxh","cpxh1" })
	@RecognitionConvert(keys = { "car_model", "bandModel", "MakeAndType" })
	private String bandModel;

	/**
	 * 转入地车辆管理所名称
	 */
	@CheckConvert(keys = { "transferredVehicleOffice", "vehicleManagementName","zrdclglsMc" })
	@RecognitionConvert(keys = { "NameOfTheLocalVehicleManagementOffice", "vehicleManagementName" })
	private String vehicleManagementName;

	/***
	 * 经营、拍卖单位
	 */
	@CheckConvert(keys = {"businessUnit", "auctionName", "jyPmMc", "pmdwnsrmc","jydwnsrmc" })
	private String auctionName;

	/**
	 * 经营、拍卖单位电话
	 */
	@CheckConvert(keys = {"businessUnitPhone", "auctionPhoneNumber", "jyPmDh", "pwdwdh" ,"jydwdh"})
	private String auctionPhoneNumber;

	/**
	 * 经营、拍卖单位地址
	 */
	@CheckConvert(keys = { "businessUnitAddress", "auctionAddress" ,"jyPmDz","pmdwdz","jydwdz"})
	private String auctionAddress;

	/**
	 * 经营纳税人识别号
	 */
	@CheckConvert(keys = { "businessUnitTaxNo", "auctionTaxpayerId" ,"jyPmSbh","pmdwnsrsbh","dwnsrsbh"})
	private String auctionTaxpayerId;

	/**
	 * 经营、拍卖单位开户行及账号
	 */
	@CheckConvert(keys = { "businessUnitBankAndAccount", "auctionBankAccount" ,"jyPmYhZh","pmdwyhzh","jydwyhzh","auctionBankAccout"})
	private String auctionBankAccout;

	/**
	 * 二手车市场
	 */
	@CheckConvert(keys = { "lemonMarket", "marketName","escMc","escscnsrmc" })
	@RecognitionConvert(keys = { "company_name","marketName", "UsedCarMarket" })
	private String marketName;

	/***
	 * 二手车市场电话
	 */
	@CheckConvert(keys = { "lemonMarketPhone", "marketPhoneNumber","escDh","escscdh" })
	@RecognitionConvert(keys = { "company_phone", "marketPhoneNumber","UsedCarMarketTel" })
	private String marketPhoneNumber;

	/***
	 * 二手车市场地址
	 */
	@CheckConvert(keys = { "lemonMarketAddress", "marketAddress","escDz","escscdz" })
	@RecognitionConvert(keys = { "company_address","marketAddress", "UsedCarMarketAddr" })
	private String marketAddress;

	/***
	 * 二手车市场纳税人识别号
	 */
	@CheckConvert(keys = { "lemonMarketTaxNo", "marketTaxpayerId","escSbh","escscnsrsbh" })
	@RecognitionConvert(keys = { "company_tax_id","marketTaxpayerId", "UsedCarMarketNum" })
	private String marketTaxpayerId;
	
	/***
	 * 二手车市场开户行及账号
	 */
	@CheckConvert(keys = { "lemonMarketBankAndAccount", "marketBankAccount","escYhZh","escscyhzh","marketBankAccout"})
	@RecognitionConvert(keys = { "company_bank_account","marketBankAccount","UsedCarMarketBankAccNum","marketBankAccout" })
	private String marketBankAccout;

	/***
	 * 原开数电发票号码
	 */
	@CheckConvert(keys = { "originalInvoiceNo","kjhzfpdydzzfphm","kjhzfpdydlzfphm" })
	private String originalInvoiceNo;

	/***
	 * 原开数电发票代码
	 */
	@CheckConvert(keys = { "originalInvoiceCode","kjhzfpdydzzfpDm" })
	private String originalInvoiceCode;

	/***
	 * 类型
	 */
	@CheckConvert(keys = { "type" })
	private String type;
	
	/***
	 * 备注
	 */
	@CheckConvert(keys = { "remark","bz" })
	private String remark;

	/**
	 * 作废标志
	 */
	private String cancellationMark;

	/**
	 * 发票状态
	 */
	private String invoiceStatus;
	/**
	 * 开票单位
	 */
	private String issuingOffice;

	/**
	 * 开票人
	 */
	@CheckConvert(keys = { "drawer", "kpr" })
	@RecognitionConvert(keys = { "drawer", "Drawer" })
	private String drawer;

	/**
	 * 税控码,机器编号
	 */
	@RecognitionConvert(keys = { "machine_id", "machineNo" })
	private String machineNo;
	
	
	/**
	 * 税款所属期
	 */
	private Date taxPeriod;

	/**
	 * 抵扣状态
	 */
	private String deductionFlag;
	
	/**
	 * 抵扣用途
	 */
	private String deductionPurpose;
	
	/**
	 * 认证状态
	 */
	private String authenticateFlag;

	/**
	 * 认证日期
	 */
	private Date authenticateTime;

	/**
	 * 勾选时间
	 */
	private Date selectTime;
	
	/**
	 * 入账日期
	 */
	private String accountDate;
	
	/**
	 * 统计标志
	 */
	private String manageStatus;
	
	/**
	 * 验伪状态
	 */
	private String checkStatus;
	
	/**
	 * 发票来源
	 */
	private String invoiceSource;
	
	/**
	 * 发票风险等级
	 */
	private String invoiceRiskLevel;
	
	/**
	 * 来源地区
	 */
	private String sourceArea;
	
	/***
	 * 特殊票类型
	 */
	@CheckConvert(keys = { "tdyslxDm","specialTypeMark" })
	private String specialTypeMark;
	
	/**
	 * The specialTypeMark field has only a CheckConvert list, whose first key is a short code name
	 * and whose second is the field name itself. It has no RecognitionConvert list.
	 */
	public String getSpecialTypeMark() {
		return specialTypeMark;
	}

	public void setSpecialTypeMark(String specialTypeMark) {
		this.specialTypeMark = specialTypeMark;
	}

	/**
	 * sourceArea, like checkStatus below, has no key annotations, so it appears in none of the
	 * CheckConvert or RecognitionConvert lists of this class.
	 */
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

	/**
	 * invoiceNo is the only field here with NullValidate, and its CheckConvert and
	 * RecognitionConvert lists both end with invoiceNo, so the field's own name is a key in each.
	 */
	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	/**
	 * The buyer phone field lists four CheckConvert keys but only two RecognitionConvert keys, one
	 * of them the field name.
	 */
	public String getBuyerPhoneNumber() {
		return buyerPhoneNumber;
	}

	public void setBuyerPhoneNumber(String buyerPhoneNumber) {
		this.buyerPhoneNumber = buyerPhoneNumber;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	/**
	 * buyerTaxNo carries the same RecognitionConvert list as buyerIdNo, in the same order. Its
	 * CheckConvert list has the same five keys in a different order, so both fields are annotated
	 * against one set of key names.
	 */
	public String getBuyerTaxNo() {
		return buyerTaxNo;
	}

	public void setBuyerTaxNo(String buyerTaxNo) {
		this.buyerTaxNo = buyerTaxNo;
	}
	/**
	 * salerTaxNo and salerIdNo carry identical CheckConvert and RecognitionConvert lists, key for
	 * key and in the same order. The lists include both salerIdNo and salerIdNO, which differ only
	 * in letter case.
	 */
	public String getSalerTaxNo() {
		return salerTaxNo;
	}

	public void setSalerTaxNo(String salerTaxNo) {
		this.salerTaxNo = salerTaxNo;
	}

	/**
	 * Changing buyerIdNo or buyerTaxNo through its setter leaves the other untouched, because the
	 * two fields share key lists but not storage.
	 */
	public String getBuyerIdNo() {
		return buyerIdNo;
	}

	public void setBuyerIdNo(String buyerIdNo) {
		this.buyerIdNo = buyerIdNo;
	}

	public String getBuyerAddress() {
		return buyerAddress;
	}

	public void setBuyerAddress(String buyerAddress) {
		this.buyerAddress = buyerAddress;
	}

	public String getSalerName() {
		return salerName;
	}

	public void setSalerName(String salerName) {
		this.salerName = salerName;
	}

	public String getSalerPhoneNumber() {
		return salerPhoneNumber;
	}

	public void setSalerPhoneNumber(String salerPhoneNumber) {
		this.salerPhoneNumber = salerPhoneNumber;
	}

	/**
	 * As with the buyer pair, salerIdNo and salerTaxNo are separate fields, and setting one does
	 * not change the other.
	 */
	public String getSalerIdNo() {
		return salerIdNo;
	}

	public void setSalerIdNo(String salerIdNo) {
		this.salerIdNo = salerIdNo;
	}

	/**
	 * The seller address recognition keys begin with the seller's own key, separate from the first
	 * key used by buyer address.
	 */
	public String getSalerAddress() {
		return salerAddress;
	}

	public void setSalerAddress(String salerAddress) {
		this.salerAddress = salerAddress;
	}

	/**
	 * The licence plate CheckConvert list has four keys, two of them short lowercase ones. Its
	 * recognition list has three, starting with license_plate.
	 */
	public String getLicensePlateNumber() {
		return licensePlateNumber;
	}

	public void setLicensePlateNumber(String licensePlateNumber) {
		this.licensePlateNumber = licensePlateNumber;
	}

	public String getRegistrationNumber() {
		return registrationNumber;
	}

	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}

	/**
	 * vehicleType has a CheckConvert list only, holding both vehicleType and VehicleType, which
	 * differ in the case of the first letter. Unlike the other vehicle fields, it has no
	 * RecognitionConvert list.
	 */
	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	/**
	 * The identification number lists three CheckConvert keys, two of them short lowercase ones
	 * that differ by one letter, and three recognition keys.
	 */
	public String getVehicleIdentificationNo() {
		return vehicleIdentificationNo;
	}

	public void setVehicleIdentificationNo(String vehicleIdentificationNo) {
		this.vehicleIdentificationNo = vehicleIdentificationNo;
	}

	/**
	 * The bandModel CheckConvert list holds both bandModel and brandModel, and its recognition
	 * list starts with car_model.
	 */
	public String getBandModel() {
		return bandModel;
	}

	public void setBandModel(String bandModel) {
		this.bandModel = bandModel;
	}

	/**
	 * Its RecognitionConvert list has only two keys, a long capitalized name followed by the field
	 * name.
	 */
	public String getVehicleManagementName() {
		return vehicleManagementName;
	}

	public void setVehicleManagementName(String vehicleManagementName) {
		this.vehicleManagementName = vehicleManagementName;
	}

	/**
	 * The five auction fields (name, phone, address, taxpayer ID, bank account) carry CheckConvert
	 * lists only, each of five or six keys, and none has a RecognitionConvert list.
	 */
	public String getAuctionName() {
		return auctionName;
	}

	public void setAuctionName(String auctionName) {
		this.auctionName = auctionName;
	}

	public String getAuctionPhoneNumber() {
		return auctionPhoneNumber;
	}

	public void setAuctionPhoneNumber(String auctionPhoneNumber) {
		this.auctionPhoneNumber = auctionPhoneNumber;
	}

	public String getAuctionAddress() {
		return auctionAddress;
	}

	public void setAuctionAddress(String auctionAddress) {
		this.auctionAddress = auctionAddress;
	}

	public String getAuctionTaxpayerId() {
		return auctionTaxpayerId;
	}

	public void setAuctionTaxpayerId(String auctionTaxpayerId) {
		this.auctionTaxpayerId = auctionTaxpayerId;
	}

	/**
	 * The field and its accessors are spelled auctionBankAccout, and the CheckConvert list names
	 * both auctionBankAccount and auctionBankAccout. Callers must use the accessor names as
	 * spelled.
	 */
	public String getAuctionBankAccout() {
		return auctionBankAccout;
	}

	public void setAuctionBankAccout(String auctionBankAccout) {
		this.auctionBankAccout = auctionBankAccout;
	}

	/**
	 * Like the buyer and seller fields, every market field carries both a CheckConvert and a
	 * RecognitionConvert list.
	 */
	public String getMarketName() {
		return marketName;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	public String getMarketPhoneNumber() {
		return marketPhoneNumber;
	}

	public void setMarketPhoneNumber(String marketPhoneNumber) {
		this.marketPhoneNumber = marketPhoneNumber;
	}

	public String getMarketAddress() {
		return marketAddress;
	}

	public void setMarketAddress(String marketAddress) {
		this.marketAddress = marketAddress;
	}

	public String getMarketTaxpayerId() {
		return marketTaxpayerId;
	}

	public void setMarketTaxpayerId(String marketTaxpayerId) {
		this.marketTaxpayerId = marketTaxpayerId;
	}

	/**
	 * As with the auction account, the field keeps the spelling marketBankAccout, and both of its
	 * key lists include that spelling and marketBankAccount.
	 */
	public String getMarketBankAccout() {
		return marketBankAccout;
	}

	public void setMarketBankAccout(String marketBankAccout) {
		this.marketBankAccout = marketBankAccout;
	}

	/**
	 * remark, type, originalInvoiceNo and originalInvoiceCode have CheckConvert lists only, and
	 * the list for type holds the single key type.
	 */
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}



	/**
	 * cancellationMark, invoiceStatus and issuingOffice carry no key annotations and are not
	 * validated, so any string or null set here is kept.
	 */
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

	public String getIssuingOffice() {
		return issuingOffice;
	}

	public void setIssuingOffice(String issuingOffice) {
		this.issuingOffice = issuingOffice;
	}

	/**
	 * drawer lists drawer as a key in both annotations, plus a capitalized Drawer for recognition.
	 */
	public String getDrawer() {
		return drawer;
	}

	public void setDrawer(String drawer) {
		this.drawer = drawer;
	}

	/**
	 * machineNo has a RecognitionConvert list only, with no CheckConvert keys.
	 */
	public String getMachineNo() {
		return machineNo;
	}

	public void setMachineNo(String machineNo) {
		this.machineNo = machineNo;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so a caller that mutates it changes this
	 * invoice's value. The setter likewise keeps the caller's instance.
	 */
	public Date getTaxPeriod() {
		return taxPeriod;
	}

	public void setTaxPeriod(Date taxPeriod) {
		this.taxPeriod = taxPeriod;
	}

	/**
	 * deductionFlag, deductionPurpose and authenticateFlag are free strings with no annotation,
	 * and this class does not check their values.
	 */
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

	/**
	 * Shares the Date handling of taxPeriod: the same mutable instance passes through the setter
	 * and getter, and selectTime behaves alike.
	 */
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

	/**
	 * accountDate is a String, unlike taxPeriod, authenticateTime and selectTime, so no date type
	 * or format is enforced when it is set.
	 */
	public String getAccountDate() {
		return accountDate;
	}

	public void setAccountDate(String accountDate) {
		this.accountDate = accountDate;
	}

	public String getManageStatus() {
		return manageStatus;
	}

	public void setManageStatus(String manageStatus) {
		this.manageStatus = manageStatus;
	}

	/**
	 * invoiceSource and invoiceRiskLevel likewise carry no annotation and are kept as plain
	 * strings.
	 */
	public String getInvoiceSource() {
		return invoiceSource;
	}

	public void setInvoiceSource(String invoiceSource) {
		this.invoiceSource = invoiceSource;
	}

	public String getInvoiceRiskLevel() {
		return invoiceRiskLevel;
	}

	public void setInvoiceRiskLevel(String invoiceRiskLevel) {
		this.invoiceRiskLevel = invoiceRiskLevel;
	}

	/**
	 * The setter comes before the getter here, the reverse of the other pairs, which has no
	 * effect. The field's CheckConvert list has three keys, and the original code field's list has
	 * two.
	 */
	public void setOriginalInvoiceNo(String originalInvoiceNo) {
		this.originalInvoiceNo = originalInvoiceNo;
	}
	
	public String getOriginalInvoiceNo() {
		return originalInvoiceNo;
	}
	
	public void setOriginalInvoiceCode(String originalInvoiceCode) {
		this.originalInvoiceCode = originalInvoiceCode;
	}
	
	public String getOriginalInvoiceCode() {
		return originalInvoiceCode;
	}
	
	/**
	 * Returns the field named type, which has a single CheckConvert key, type. Nothing in this
	 * class derives it from other fields.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
