package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 机动车发票
 */
@Getter
@Setter
public class MotorInvoice extends Invoice {

    /**
     * 发票代码
     */
    @NullValidate
    @CheckConvert(keys = {"fpdm", "zzfpDm", "invoiceCode"})
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    /**
     * 发票号码
     */
    @NullValidate
    @CheckConvert(keys = {"zzfphm", "fphm", "invoiceNo"})
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    /**
     * 电子发票的编号
     */
    private String etaxInvoiceNo;
    /**
     * 购方名称
     */
    @CheckConvert(keys = {"ghdw", "buyerName", "gmfmc"})
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    private String buyerName;

    /**
     * 购方证件号码
     */
    @CheckConvert(keys = {"buyerTaxNo", "buyerCardno", "sfzhm"})
    @RecognitionConvert(keys = {"buyer_id", "buyerCardno"})
    private String buyerCardno;

    /**
     * 购方识别号
     */
    @CheckConvert(keys = {"buyerCardno", "buyerTaxNo", "gfsbh", "gmfnsrsbh"})
    @RecognitionConvert(keys = {"buyerTaxNo", "buyer_id", "buyerCardno"})
    private String buyerTaxNo;

    /**
     * 销售方名称
     */
    @CheckConvert(keys = {"salerName", "xhdwmc", "xsfmc"})
    @RecognitionConvert(keys = {"seller", "salerName"})
    private String salerName;

    /**
     * 销售方纳税人识别号
     */
    @CheckConvert(keys = {"salerTaxNo", "nsrsbh", "xsfnsrsbh"})
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo"})
    private String salerTaxNo;
    /**
     * 销售方银行账号
     */
    @CheckConvert(keys = {"salerAccount", "salerBankAccount", "zh", "xsfzh"})
    private String salerAccount;
    /**
     * 原销货单位纳税人识别号
     */
    private String originalSalerTaxNo;
    /**
     * 原销货单位名称
     */
    private String originalSalerName;
    /**
     * 销售方电话
     */
    @CheckConvert(keys = {"dh", "salerPhone", "sellerPhone", "salerPhoneNumber", "xsfdh"})
    @RecognitionConvert(keys = {"phone", "salerPhone"})
    private String salerPhone;
    /**
     * 销售方地址
     */
    @CheckConvert(keys = {"dz", "salerAddress", "xhfdz"})
    @RecognitionConvert(keys = {"address", "salerAddress"})
    private String salerAddress;
    /**
     * 销售方开户银行
     */
    @CheckConvert(keys = {"xsfkhh", "salerBankName", "khyhzh"})
    private String salerBankName;

    /**
     * 车辆类型
     */
    @CheckConvert(keys = {"cllx", "vehicleType"})
    @RecognitionConvert(keys = {"car_type", "vehicleType"})
    private String vehicleType;

    /**
     * 厂牌型号
     */
    @CheckConvert(keys = {"bandModel", "brandModel", "cpxh", "cpxh1"})
    @RecognitionConvert(keys = {"car_model", "brandModel"})
    private String brandModel;

    /**
     * 产地
     */
    @CheckConvert(keys = {"produceArea", "producingArea", "cd"})
    @RecognitionConvert(keys = {"origin", "producingArea"})
    private String producingArea;

    /**
     * 机器编号
     */
    @CheckConvert(keys = {"skm", "machineNo"})
    private String machineNo;


    /**
     * 原蓝字发票代码
     */
    @CheckConvert(keys = {"blueInvoiceCode", "originalInvoiceCode", "kjhzfpdydzzfpDm"})
    private String originalInvoiceCode;
    /**
     * 原蓝字发票号码
     */
    @CheckConvert(keys = {"blueInvoiceNo", "originalInvoiceNo", "kjhzfpdydlzfphm", "kjhzfpdydzzfphm"})
    private String originalInvoiceNo;
    /**
     * 合格证编号
     * 机动车销售统一发票
     */
    @CheckConvert(keys = {"certificateNum", "qualifiedNo", "hgzh", "hgzs"})
    @RecognitionConvert(keys = {"certificate_number", "certificateNum"})
    private String certificateNum;

    /**
     * 进口证明编号
     */
    @CheckConvert(keys = {"certificateOfImport", "importCertificate", "jkzmsh"})
    private String importCertificate;

    /**
     * 商检单编号
     */
    @CheckConvert(keys = {"sjdh", "commodityInspectionNo", "commodityInspectionNum"})
    private String commodityInspectionNum;

    /**
     * 发动机号码
     */
    @CheckConvert(keys = {"engineNo", "engineNum", "fdjhm"})
    @RecognitionConvert(keys = {"car_engine_code", "engineNum"})
    private String engineNum;

    /**
     * VIN码
     */
    @CheckConvert(keys = {"cjhm", "vehicleIdentificationNo", "vehicleIdentificationCode", "clsbdh"})
    @RecognitionConvert(keys = {"car_code", "vehicleIdentificationCode"})
    private String vehicleIdentificationCode;

    /**
     * 完税证明编号
     */
    @CheckConvert(keys = {"wspzhm", "taxPaymentCertificateNo", "overTaxCode"})
    private String overTaxCode;

    /**
     * 县级以上国家税务机关代码
     */
    @CheckConvert(keys = {"taxAuthorityCode", "zgswjgDm", "swjgDm"})
    @RecognitionConvert(keys = {"tax_authorities_code", "taxAuthorityCode"})
    private String taxAuthorityCode;
    /**
     * 县级以上国家税务机关名称
     */
    @CheckConvert(keys = {"taxAuthorityName", "swjgMc"})
    @RecognitionConvert(keys = {"tax_authorities", "taxAuthorityName", "zgswjgmc", "swjgMc"})
    private String taxAuthorityName;
    /**
     * 税率
     */
    @CheckConvert(keys = {"taxRate", "slv", "sl1"})
    private BigDecimal taxRate;
    /**
     * 完税价格，纳税金额
     */
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney", "amount", "cjfy", "hjje"})
    @RecognitionConvert(keys = {"pretax_amount", "invoiceAmount"})
    private BigDecimal invoiceAmount;

    /**
     * 吨位
     */
    @CheckConvert(keys = {"dw", "tonnage", "totalTon", "cldw"})
    @RecognitionConvert(keys = {"tonnage", "totalTon"})
    private String totalTon;
    /**
     * 限乘人数
     */
    @CheckConvert(keys = {"xcrs", "limitedPeopleCount", "limitePeople"})
    @RecognitionConvert(keys = {"max_people_num", "limitePeople"})
    private String limitePeople;
    /**
     * 代开标识
     */
    @CheckConvert(keys = {"proxyMark", "kjlx"})
    private String proxyMark;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = {"issuer", "drawer"})
    @CheckConvert(keys = {"kpr", "drawer"})
    private String drawer;

    /**
     * 备注
     */
    @CheckConvert(keys = {"bz", "remark"})
    private String remark;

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
     * 作废日期
     */
    @CheckConvert(keys = {"invalidDate", "zfrq"})
    private Date invalidDate;

    /**
     * 校验码
     */
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;

    /**
     * 认证状态
     */
    @CheckConvert(keys = {"authenticateFlag", "rzzt"})
    private String authenticateFlag;
    /**
     * 认证日期
     */
    @CheckConvert(keys = {"rzrq", "authenticateTime"})
    private Date authenticateTime;
    /**
     * 选择时间
     */
    @CheckConvert(keys = {"gxsj", "selectTime"})
    private Date selectTime;

    /**
     * 所属期
     */
    @CheckConvert(keys = {"ssq", "taxPeriod", "taxperiod"})
    private String taxPeriod;


    /**
     * 抵扣用途
     */
    private String deductionPurpose;
    /**
     * 抵扣标记
     */
    @CheckConvert(keys = "deductionFlag")
    private String deductionFlag;

    /**
     * 管理状态
     */
    @CheckConvert(keys = {"glzt", "manageStatus"})
    private String manageStatus;

    /**
     * 入账所属期
     */
    private String accountDate;

    /**
     * 查验状态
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

    /**
     * 特殊类型标识
     */
    private String specialTypeMark;

    /**
     * 代开单位纳税人识别号
     */
    @CheckConvert(keys = {"dkdwdm", "proxySalerTaxNo"})
    private String proxySalerTaxNo;

    /**
     * 代开单位纳税人名称
     */
    @CheckConvert(keys = {"dkdwmc", "proxySalerName"})
    private String proxySalerName;

}
