package kd.imc.rim.common.invoice.model.type;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 二手车销售统一发票（纸质）：在电子二手车发票字段之外带发票代码和校验码
 */
@Getter
@Setter
public class UsedCarInvoice extends Invoice {

	/***
	 * 发票代码
	 */
	@NullValidate
	@CheckConvert(keys = { "fpdm", "invoiceCode" })
	@RecognitionConvert(keys = { "code", "invoiceCode" })
	private String invoiceCode;

	/**
	 * 校验码
	 */
	@CheckConvert(keys = { "jym", "checkCode" })
	@RecognitionConvert(keys = { "check_code", "checkCode" })
	private String checkCode;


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
}
