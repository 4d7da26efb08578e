package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 数电发票（普通发票、增值税专用发票）
 */
@Getter
@Setter
public class ElectricInvoice extends Invoice {

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo", "NumberOfInvoice"})
    @CheckConvert(keys = {"fphm", "invoiceNo", "zzfphm"})
    private String invoiceNo;

    /**
     * 购方名称
     */
    @RecognitionConvert(keys = {"buyer", "buyerName", "NameOfPurchaser"})
    @CheckConvert(keys = {"gmfmc", "gfmc", "buyerName"})
    private String buyerName;

    /**
     * 购方纳税人识别号
     */
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo", "TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfPurchaser"})
    @CheckConvert(keys = {"gmfsbh", "gfsbh", "buyerTaxNo", "gmfnsrsbh"})
    private String buyerTaxNo;

    /**
     * 销方名称
     */
    @RecognitionConvert(keys = {"seller", "salerName", "NameOfSeller"})
    @CheckConvert(keys = {"xsfmc", "xfmc", "salerName"})
    private String salerName;

    /**
     * 销方纳税人识别号
     */
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo", "TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller"})
    @CheckConvert(keys = {"xsfsbh", "xfsbh", "salerTaxNo", "xsfnsrsbh"})
    private String salerTaxNo;

    /**
     * 原销方纳税人识别号
     */
    private String originalSalerTaxNo;

    /**
     * 原销方名称
     */
    private String originalSalerName;

    /**
     * 销方（电话号码、单位地址）
     */
    @RecognitionConvert(keys = {"seller_addr_tel", "salerAddressPhone", "AddressPhoneNumberOfSeller"})
    @CheckConvert(keys = {"xsfdzdh", "salerAddressPhone", "xhfdz"})
    private String salerAddressPhone;

    /**
     * 购方（电话号码、单位地址）
     */
    @RecognitionConvert(keys = {"buyer_addr_tel", "buyerAddressPhone", "AddressPhoneNumberOfPurchaser"})
    @CheckConvert(keys = {"gmfdzdh", "buyerAddressPhone", "gmfdz"})
    private String buyerAddressPhone;

    /**
     * 购方（开户行、银行账号）
     */
    @RecognitionConvert(keys = {"buyer_bank_account", "buyerAccount", "DepositBankAndAccountNumberOfPurchaser"})
    @CheckConvert(keys = {"gmfyhzh", "buyerAccount", "gmfkhh"})
    private String buyerAccount;

    /**
     * 销方（开户行、银行账号）
     */
    @RecognitionConvert(keys = {"seller_bank_account", "salerAccount", "DepositBankAndAccountNumberOfSeller"})
    @CheckConvert(keys = {"xsfyhzh", "salerAccount", "xsfkhh"})
    private String salerAccount;

    /**
     * 金额（不含税）
     */
    @RecognitionConvert(keys = {"pretax_amount", "invoiceAmount", "TotalAmountExcludingTax"})
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney", "je", "hjje"})
    private BigDecimal invoiceAmount;

    /**
     * 备注
     */
    @RecognitionConvert(keys = {"remark", "Remarks"})
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    /**
     * 代开标识
     */
    @RecognitionConvert(keys = {"agent_mark", "proxyMark"})
    @CheckConvert(keys = {"proxyMark", "kjlx"})
    private String proxyMark;

    /**
     * 特殊票种标识
     */
    @CheckConvert(keys = {"tspz", "specialTypeMark", "tdyslxDm"})
    private String specialTypeMark;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = {"issuer", "drawer", "Issuer"})
    @CheckConvert(keys = {"issuer", "drawer", "Issuer", "kpr"})
    private String drawer;

    /**
     * 复核人
     */
    @RecognitionConvert(keys = {"Reviewer", "reviewer"})
    @CheckConvert(keys = {"Reviewer", "reviewer", "fhrxm"})
    private String reviewer;

    /**
     * 收款人
     */
    @RecognitionConvert(keys = {"Payee", "payee"})
    @CheckConvert(keys = {"Payee", "payee", "skrxm"})
    private String payee;

    /**
     * 发票种类（0蓝票，1红票）
     */
    @CheckConvert(keys = {"type", "sflzfp"})
    private String type;

    /**
     * 作废标志
     */
    private String cancellationMark;

    /**
     * 发票状态
     */
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;

    /**
     * 红字发票对应的原发票号码
     */
    @RecognitionConvert(keys = {"blueInvoiceNo", "originalInvoiceNo"})
    @CheckConvert(keys = {"blueInvoiceNo", "originalInvoiceNo", "kjhzfpdydlzfphm", "kjhzfpdydzzfphm"})
    private String originalInvoiceNo;

    /**
     * 作废日期
     */
    @CheckConvert(keys = {"zfrq", "invalidDate"})
    private Date invalidDate;

    /**
     * 属期
     */
    @CheckConvert(keys = {"ssq", "taxPeriod"})
    private String taxPeriod;

    /**
     * 抵扣标志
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
    @CheckConvert(keys = {"rzrq", "authenticateTime"})
    private Date authenticateTime;

    /**
     * 勾选日期
     */
    @CheckConvert(keys = {"gxsj", "selectTime"})
    private Date selectTime;

    /**
     * 录入日期
     */
    private String accountDate;

    /**
     * 管理状态
     */
    @CheckConvert(keys = {"glzt", "manageStatus"})
    private String manageStatus;

    /**
     * 主要货物名称
     */
    private String mainGoodsName;

    /**
     * 查验状态
     */
    private String checkStatus;

    /**
     * 商品明细
     */
    private JSONArray items;

    /**
     * 清单是否全部开具
     */
    private String salelistComplete;

    /**
     * 清单总页数
     */
    private String salelistSum;

    /**
     * 是否销货清单
     */
    private String isSaleListInvoice;

    /**
     * 发票来源
     */
    private String invoiceSource;

    /**
     * 发票风险等级
     */
    private String invoiceRiskLevel;

    /**
     * 销方类型
     */
    @CheckConvert(keys = {"xfnsrlxdm", "salerType"})
    private String salerType;

    /**
     * 销售方纳税人识别号（代开）
     */
    @CheckConvert(keys = {"dkXsfsbh", "proxySalerTaxNo"})
    private String proxySalerTaxNo;

    /**
     * 销售方名称（代开）
     */
    @CheckConvert(keys = {"dkXsfmc", "proxySalerName"})
    private String proxySalerName;

    /**
     * 来源区域
     */
    private String sourceArea;

    /**
     * 区块链标识
     */
    @TransportDeductionConvert(key = "blockchain")
    private String blockChain;
}
