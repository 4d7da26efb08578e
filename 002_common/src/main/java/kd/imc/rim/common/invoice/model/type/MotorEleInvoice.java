/*
 * Holds the data of one motor-vehicle sales invoice as a mutable bean that extends Invoice, adding
 * buyer, seller, vehicle, tax-authority, amount, status and deduction fields. Each field declared
 * here is private and has a public getter that returns the stored reference and a public setter
 * that assigns the argument directly, with no checks, defaults, conversion or copying, so every
 * field starts as null until something sets it. Most fields also carry annotations whose keys
 * arrays list alternative source key names for that field. Nothing in this class reads those
 * annotations, so what they do depends entirely on the code that processes them.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * The CheckConvert and RecognitionConvert key lists are separate arrays, and a field may carry
 * both, either one, or neither. invoiceNo is the one field also marked NullValidate. Most lists
 * include the field's own name as one of their keys. Some keys sit on more than one field:
 * buyerTaxNo and gmfnsrsbh are in the CheckConvert lists of both buyerCardno and buyerTaxNo, and
 * BuyerIdNum is in both of their RecognitionConvert lists. So one incoming value under such a key
 * is listed for two fields.
 */
public class MotorEleInvoice extends Invoice {

    // 发票号码
    @NullValidate
    @CheckConvert(keys = {"fphm", "invoiceNo"})
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    // 购买方名称
    @CheckConvert(keys = {"ghdw", "buyerName", "gmfmc"})
    @RecognitionConvert(keys = {"buyer", "buyerName", "BuyerName"})
    private String buyerName;
    // 购买方身份证号码/组织机构代码
    @CheckConvert(keys = {"buyerTaxNo", "buyerCardno", "gmfnsrsbh", "sfzhm"})
    @RecognitionConvert(keys = {"buyer_id", "buyerCardno", "buyerTaxNo", "BuyerIdNum"})
    private String buyerCardno;
    // 购买方纳税人识别号
    @CheckConvert(keys = {"buyerTaxNo", "gfsbh", "gmfnsrsbh"})
    @RecognitionConvert(keys = {"buyerTaxNo", "BuyerIdNum"})
    private String buyerTaxNo;
    // 销售方单位名称
    @CheckConvert(keys = {"salerName", "xhdwmc", "xsfmc"})
    @RecognitionConvert(keys = {"seller", "salerName", "SellerName"})
    private String salerName;
    // 销售方纳税人识别号
    @CheckConvert(keys = {"salerTaxNo", "nsrsbh", "xsfnsrsbh"})
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo", "SellerIdNum"})
    private String salerTaxNo;
    // 销售方账号
    @CheckConvert(keys = {"salerAccount", "salerBankAccount", "zh", "xsfzh"})
    @RecognitionConvert(keys = {"salerBankAccNum", "salerAccount", "SellerBankAccNum"})
    private String salerAccount;
    // 原销售方纳税人识别号
    private String originalSalerTaxNo;
    // 原销售方单位名称
    private String originalSalerName;

    // 销售方电话
    @CheckConvert(keys = {"dh", "salerPhone", "sellerPhone", "salerPhoneNumber", "xsfdh"})
    @RecognitionConvert(keys = {"phone", "salerPhone", "salerTelNum", "SellerTelNum"})
    private String salerPhone;
    // 销售方地址
    @CheckConvert(keys = {"dz", "salerAddress", "xhfdz"})
    @RecognitionConvert(keys = {"address", "salerAddress", "salerAddr", "SellerAddr"})
    private String salerAddress;
    // 销售方开户行
    @CheckConvert(keys = {"xsfkhh", "salerBankName", "khyhzh"})
    @RecognitionConvert(keys = {"SellerBankName", "salerBankName"})
    private String salerBankName;
    // 车辆类型
    @CheckConvert(keys = {"cllx", "vehicleType"})
    @RecognitionConvert(keys = {"car_type", "vehicleType", "VehicleModel"})
    private String vehicleType;
    // 厂牌型号
    @CheckConvert(keys = {"bandModel", "brandModel", "cpxh", "cpxh1"})
    @RecognitionConvert(keys = {"car_model", "brandModel", "MakeAndType"})
    private String brandModel;
    // 产地
    @CheckConvert(keys = {"produceArea", "producingArea", "cd"})
    @RecognitionConvert(keys = {"origin", "producingArea", "PlaceOfOrigin"})
    private String producingArea;
    // 机器编号
    private String machineNo;
    // 原发票号码
    @CheckConvert(keys = {"blueInvoiceNo", "originalInvoiceNo", "kjhzfpdydlzfphm"})
    private String originalInvoiceNo;
    // 合格证编号
    @CheckConvert(keys = {"certificateNum", "qualifiedNo", "hgzh", "hgzs"})
    @RecognitionConvert(keys = {"certificate_number", "certificateNum", "QualifiedNumber"})
    private String certificateNum;
    // 进口证明书号码
    @CheckConvert(keys = {"certificateOfImport", "importCertificate", "jkzmsh"})
    private String importCertificate;
    // 商检单号码
    @CheckConvert(keys = {"sjdh", "commodityInspectionNo", "commodityInspectionNum"})
    private String commodityInspectionNum;
    // 发动机号码
    @CheckConvert(keys = {"engineNo", "engineNum", "fdjhm"})
    @RecognitionConvert(keys = {"car_engine_code", "engineNum", "EngineNo"})
    private String engineNum;
    // 车架号码
    @CheckConvert(keys = {"cjhm", "vehicleIdentificationNo", "vehicleIdentificationCode", "clsbdh"})
    @RecognitionConvert(keys = {"car_code", "vehicleIdentificationCode", "VehicleIdentificationNumberFrameNumber"})
    private String vehicleIdentificationCode;
    // 完税凭证号码
    @CheckConvert(keys = {"wspzhm", "taxPaymentCertificateNo", "overTaxCode"})
    private String overTaxCode;
    // 主管税务机关代码
    @CheckConvert(keys = {"taxAuthorityCode", "zgswjgDm", "swjgDm"})
    @RecognitionConvert(keys = {"tax_authorities_code", "taxAuthorityCode"})
    private String taxAuthorityCode;
    // 主管税务机关名称
    @RecognitionConvert(keys = {"tax_authorities", "taxAuthorityName", "zgswjgmc", "swjgMc"})
    private String taxAuthorityName;
    // 税率
    @CheckConvert(keys = {"taxRate", "slv", "sl1"})
    private BigDecimal taxRate;
    // 金额
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney", "amount", "cjfy", "hjje"})
    @RecognitionConvert(keys = {"pretax_amount", "invoiceAmount"})
    private BigDecimal invoiceAmount;
    // 吨位
    @CheckConvert(keys = {"dw", "tonnage", "totalTon", "cldw"})
    @RecognitionConvert(keys = {"tonnage", "totalTon", "Ton"})
    private String totalTon;
    // 限乘人数
    @CheckConvert(keys = {"xcrs", "limitedPeopleCount", "limitePeople"})
    @RecognitionConvert(keys = {"max_people_num", "limitePeople", "MaximumCapacity"})
    private String limitePeople;
    // 代开标识
    @CheckConvert(keys = {"proxyMark", "kjlx"})
    private String proxyMark;
    // 开票人
    @RecognitionConvert(keys = {"issuer", "drawer"})
    @CheckConvert(keys = {"kpr", "drawer", "Drawer"})
    private String drawer;
    // 备注
    @CheckConvert(keys = {"bz", "remark"})
    private String remark;
    // 作废标识
    private String cancellationMark;
    // 发票状态
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;
    // 作废日期
    @CheckConvert(keys = {"invalidDate", "zfrq"})
    private Date invalidDate;
    //校验码
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;
    //认证状态
    @CheckConvert(keys = {"authenticateFlag", "rzzt"})
    private String authenticateFlag;
    //认证日期
    @CheckConvert(keys = {"rzrq", "authenticateTime"})
    private Date authenticateTime;
    //勾选时间
    @CheckConvert(keys = {"gxsj", "selectTime"})
    private Date selectTime;
    //所属期
    @CheckConvert(keys = {"ssq", "taxPeriod", "taxperiod"})
    private String taxPeriod;
    //抵扣用途
    private String deductionPurpose;
    //抵扣标识
    @CheckConvert(keys = {"deductionFlag"})
    private String deductionFlag;
    //管理状态
    @CheckConvert(keys = {"glzt", "manageStatus"})
    private String manageStatus;
    //入账日期
    private String accountDate;
    //核对状态
    private String checkStatus;
    //查验来源
    private String invoiceSource;
    // 发票风险等级
    private String invoiceRiskLevel;
    // 来源区域
    private String sourceArea;

    //特殊类型标识
    private String specialTypeMark;
    // 类型
    private String type;
    // 发票接收人信息
    private String recipient;
    //商品编码
    @CheckConvert(keys = {"sphfwssflhbbm", "goodsCode"})
    private String goodsCode;
    //优惠政策标识
    private String preferentialPolicy;
    //0税率标识
    private String zeroTaxRateFlag;
    //代开销方纳税人识别号
    @CheckConvert(keys = {"dkXsfsbh","proxySalerTaxNo"})
    private String proxySalerTaxNo;
    //代开销方纳税人名称
    @CheckConvert(keys = {"dkXsfmc","proxySalerName"})
    private String proxySalerName;

    /**
     * proxySalerTaxNo has a CheckConvert list (dkXsfsbh, proxySalerTaxNo) but no
     * RecognitionConvert list, unlike salerTaxNo, which has both.
     */
    public String getProxySalerTaxNo() {
        return proxySalerTaxNo;
    }

    /**
     * Assigns as given, so a null or empty string overwrites any earlier value.
     */
    public void setProxySalerTaxNo(String proxySalerTaxNo) {
        this.proxySalerTaxNo = proxySalerTaxNo;
    }

    /**
     * proxySalerName and proxySalerTaxNo are set independently, so nothing here stops one from
     * being filled while the other stays null.
     */
    public String getProxySalerName() {
        return proxySalerName;
    }

    public void setProxySalerName(String proxySalerName) {
        this.proxySalerName = proxySalerName;
    }
    /**
     * specialTypeMark has no annotation key list, unlike most fields declared here.
     */
    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    /**
     * sourceArea has no annotation, so no key list names it.
     */
    public String getSourceArea() {
        return sourceArea;
    }

    public void setSourceArea(String sourceArea) {
        this.sourceArea = sourceArea;
    }

    /**
     * checkStatus is a separate unannotated String, not tied to invoiceStatus, which has
     * CheckConvert keys invoiceState and invoiceStatus.
     */
    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * 获取 发票号码
     *
     * @return invoiceNo 发票号码
     */
    public String getInvoiceNo() {
        // invoiceNo is the only field marked NullValidate. Its CheckConvert keys (fphm, invoiceNo)
        // and RecognitionConvert keys (number, invoiceNo) share the key invoiceNo.
        return this.invoiceNo;
    }

    /**
     * 设置 发票号码
     *
     * @param invoiceNo 发票号码
     */
    public void setInvoiceNo(String invoiceNo) {
        // Assigns without checking, so null is stored here even though the field is marked
        // NullValidate.
        this.invoiceNo = invoiceNo;
    }

    /**
     * 获取 购买方名称
     *
     * @return buyerName 购买方名称
     */
    public String getBuyerName() {
        return this.buyerName;
    }

    /**
     * 设置 购买方名称
     *
     * @param buyerName 购买方名称
     */
    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * 获取 购买方身份证号码/组织机构代码
     *
     * @return buyerCardno 购买方身份证号码/组织机构代码
     */
    public String getBuyerCardno() {
        // Identity card number and organization code share this one String, and nothing in the
        // class records which kind is stored.
        return this.buyerCardno;
    }

    /**
     * 设置 购买方身份证号码/组织机构代码
     *
     * @param buyerCardno 购买方身份证号码/组织机构代码
     */
    public void setBuyerCardno(String buyerCardno) {
        this.buyerCardno = buyerCardno;
    }

    /**
     * 获取 购买方纳税人识别号
     *
     * @return buyerTaxNo 购买方纳税人识别号
     */
    public String getBuyerTaxNo() {
        // buyerTaxNo is kept apart from buyerCardno, and the two setters never touch each other's
        // field. A value reaching both through their shared keys is stored twice.
        return this.buyerTaxNo;
    }

    /**
     * 设置 购买方纳税人识别号
     *
     * @param buyerTaxNo 购买方纳税人识别号
     */
    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * 获取 销售方单位名称
     *
     * @return salerName 销售方单位名称
     */
    public String getSalerName() {
        return this.salerName;
    }

    /**
     * 设置 销售方单位名称
     *
     * @param salerName 销售方单位名称
     */
    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    /**
     * 获取 销售方纳税人识别号
     *
     * @return salerTaxNo 销售方纳税人识别号
     */
    public String getSalerTaxNo() {
        return this.salerTaxNo;
    }

    /**
     * 设置 销售方纳税人识别号
     *
     * @param salerTaxNo 销售方纳税人识别号
     */
    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * 获取 销售方账号
     *
     * @return salerAccount 销售方账号
     */
    public String getSalerAccount() {
        // salerAccount lists salerBankAccount among its CheckConvert keys. The bank name lives in
        // the separate salerBankName field.
        return this.salerAccount;
    }

    /**
     * 设置 销售方账号
     *
     * @param salerAccount 销售方账号
     */
    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    /**
     * 获取 销售方电话
     *
     * @return salerPhone 销售方电话
     */
    public String getSalerPhone() {
        // Its keys use both the saler and seller spellings (salerPhone, sellerPhone,
        // SellerTelNum), so the lists are not limited to the field's own spelling.
        return this.salerPhone;
    }

    /**
     * 设置 销售方电话
     *
     * @param salerPhone 销售方电话
     */
    public void setSalerPhone(String salerPhone) {
        this.salerPhone = salerPhone;
    }

    /**
     * 获取 销售方地址
     *
     * @return salerAddress 销售方地址
     */
    public String getSalerAddress() {
        return this.salerAddress;
    }

    /**
     * 设置 销售方地址
     *
     * @param salerAddress 销售方地址
     */
    public void setSalerAddress(String salerAddress) {
        // Stores the address as one String, with no splitting into parts.
        this.salerAddress = salerAddress;
    }

    /**
     * 获取 销售方开户行
     *
     * @return salerBankName 销售方开户行
     */
    public String getSalerBankName() {
        return this.salerBankName;
    }

    /**
     * 设置 销售方开户行
     *
     * @param salerBankName 销售方开户行
     */
    public void setSalerBankName(String salerBankName) {
        this.salerBankName = salerBankName;
    }

    /**
     * 获取 车辆类型
     *
     * @return vehicleType 车辆类型
     */
    public String getVehicleType() {
        return this.vehicleType;
    }

    /**
     * 设置 车辆类型
     *
     * @param vehicleType 车辆类型
     */
    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * 获取 品牌型号
     *
     * @return brandModel 品牌型号
     */
    public String getBrandModel() {
        return this.brandModel;
    }

    /**
     * 设置 品牌型号
     *
     * @param brandModel 品牌型号
     */
    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    /**
     * 获取 产地
     *
     * @return producingArea 产地
     */
    public String getProducingArea() {
        // The CheckConvert list names both produceArea and producingArea, and RecognitionConvert
        // adds origin and PlaceOfOrigin.
        return this.producingArea;
    }

    /**
     * 设置 产地
     *
     * @param producingArea 产地
     */
    public void setProducingArea(String producingArea) {
        this.producingArea = producingArea;
    }

    /**
     * 获取 机器编号
     *
     * @return machineNo 机器编号
     */
    public String getMachineNo() {
        // machineNo carries no annotation, so no key list names it.
        return this.machineNo;
    }

    /**
     * 设置 机器编号
     *
     * @param machineNo 机器编号
     */
    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
    }

    /**
     * 获取 原发票号码
     *
     * @return originalInvoiceNo 原发票号码
     */
    public String getOriginalInvoiceNo() {
        // originalInvoiceNo has only a CheckConvert list (blueInvoiceNo, originalInvoiceNo,
        // kjhzfpdydlzfphm), with no RecognitionConvert counterpart.
        return this.originalInvoiceNo;
    }

    /**
     * 设置 原发票号码
     *
     * @param originalInvoiceNo 原发票号码
     */
    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * 获取 合格证编号
     *
     * @return certificateNum 合格证编号
     */
    public String getCertificateNum() {
        return this.certificateNum;
    }

    /**
     * 设置 合格证编号
     *
     * @param certificateNum 合格证编号
     */
    public void setCertificateNum(String certificateNum) {
        this.certificateNum = certificateNum;
    }

    /**
     * 获取 进口证明书号码
     *
     * @return importCertificate 进口证明书号码
     */
    public String getImportCertificate() {
        // importCertificate has only a CheckConvert list, whose keys include certificateOfImport
        // as well as the field name.
        return this.importCertificate;
    }

    /**
     * 设置 进口证明书号码
     *
     * @param importCertificate 进口证明书号码
     */
    public void setImportCertificate(String importCertificate) {
        this.importCertificate = importCertificate;
    }

    /**
     * 获取 商检单号码
     *
     * @return commodityInspectionNum 商检单号码
     */
    public String getCommodityInspectionNum() {
        // commodityInspectionNum has only a CheckConvert list, listing both commodityInspectionNo
        // and commodityInspectionNum.
        return this.commodityInspectionNum;
    }

    /**
     * 设置 商检单号码
     *
     * @param commodityInspectionNum 商检单号码
     */
    public void setCommodityInspectionNum(String commodityInspectionNum) {
        this.commodityInspectionNum = commodityInspectionNum;
    }

    /**
     * 获取 发动机号码
     *
     * @return engineNum 发动机号码
     */
    public String getEngineNum() {
        return this.engineNum;
    }

    /**
     * 设置 发动机号码
     *
     * @param engineNum 发动机号码
     */
    public void setEngineNum(String engineNum) {
        this.engineNum = engineNum;
    }

    /**
     * 获取 车辆识别代码/车架号码
     *
     * @return vehicleIdentificationCode 车辆识别代码/车架号码
     */
    public String getVehicleIdentificationCode() {
        // The field has four CheckConvert keys and three RecognitionConvert keys. Only
        // vehicleIdentificationCode appears in both lists.
        return this.vehicleIdentificationCode;
    }

    /**
     * 设置 车辆识别代码/车架号码
     *
     * @param vehicleIdentificationCode 车辆识别代码/车架号码
     */
    public void setVehicleIdentificationCode(String vehicleIdentificationCode) {
        this.vehicleIdentificationCode = vehicleIdentificationCode;
    }

    /**
     * 获取 完税凭证号码
     *
     * @return overTaxCode 完税凭证号码
     */
    public String getOverTaxCode() {
        // overTaxCode has only a CheckConvert list, which includes taxPaymentCertificateNo.
        return this.overTaxCode;
    }

    /**
     * 设置 完税凭证号码
     *
     * @param overTaxCode 完税凭证号码
     */
    public void setOverTaxCode(String overTaxCode) {
        this.overTaxCode = overTaxCode;
    }

    /**
     * 获取 主管税务机关代码
     *
     * @return taxAuthorityCode 主管税务机关代码
     */
    public String getTaxAuthorityCode() {
        // taxAuthorityCode carries both lists. Its CheckConvert keys are taxAuthorityCode,
        // zgswjgDm and swjgDm.
        return this.taxAuthorityCode;
    }

    /**
     * 设置 主管税务机关代码
     *
     * @param taxAuthorityCode 主管税务机关代码
     */
    public void setTaxAuthorityCode(String taxAuthorityCode) {
        this.taxAuthorityCode = taxAuthorityCode;
    }

    /**
     * 获取 主管税务机关名称
     *
     * @return taxAuthorityName 主管税务机关名称
     */
    public String getTaxAuthorityName() {
        // taxAuthorityName has only a RecognitionConvert list, so it has no CheckConvert keys even
        // though the code field has them.
        return this.taxAuthorityName;
    }

    /**
     * 设置 主管税务机关名称
     *
     * @param taxAuthorityName 主管税务机关名称
     */
    public void setTaxAuthorityName(String taxAuthorityName) {
        this.taxAuthorityName = taxAuthorityName;
    }

    /**
     * 获取 税率
     *
     * @return taxRate 税率
     */
    public BigDecimal getTaxRate() {
        // BigDecimal is immutable, so holders of the returned reference cannot alter the stored
        // rate. No scale or rounding is applied, so new BigDecimal("0.13") and new
        // BigDecimal("0.130") stay distinct under equals while compareTo returns 0 for them. Rate
        // comparisons therefore go by compareTo.
        return this.taxRate;
    }

    /**
     * 设置 税率
     *
     * @param taxRate 税率
     */
    public void setTaxRate(BigDecimal taxRate) {
        // Stores the rate with whatever scale the caller gave. taxRate has only a CheckConvert
        // list.
        this.taxRate = taxRate;
    }

    /**
     * 获取 金额
     *
     * @return invoiceAmount 金额
     */
    public BigDecimal getInvoiceAmount() {
        // The amount is kept exactly as set, with no rounding or scale change. Its CheckConvert
        // list has five keys, and its RecognitionConvert list has pretax_amount and invoiceAmount.
        return this.invoiceAmount;
    }

    /**
     * 设置 金额
     *
     * @param invoiceAmount 金额
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * 获取 吨位
     *
     * @return totalTon 吨位
     */
    public String getTotalTon() {
        // Tonnage is kept as a String, so any text is stored unparsed. A caller doing arithmetic
        // must parse it and handle null or non-numeric text itself.
        return this.totalTon;
    }

    /**
     * 设置 吨位
     *
     * @param totalTon 吨位
     */
    public void setTotalTon(String totalTon) {
        this.totalTon = totalTon;
    }

    /**
     * 获取 限乘人数
     *
     * @return limitePeople 限乘人数
     */
    public String getLimitePeople() {
        // Like totalTon, the passenger limit is a String rather than a number, so "5" and " 5" are
        // different stored values.
        return this.limitePeople;
    }

    /**
     * 设置 限乘人数
     *
     * @param limitePeople 限乘人数
     */
    public void setLimitePeople(String limitePeople) {
        this.limitePeople = limitePeople;
    }

    /**
     * 获取 代开标志
     *
     * @return proxyMark 代开标志
     */
    public String getProxyMark() {
        // proxyMark is set independently of proxySalerTaxNo and proxySalerName, and nothing here
        // keeps the three consistent.
        return this.proxyMark;
    }

    /**
     * 设置 代开标志
     *
     * @param proxyMark 代开标志
     */
    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    /**
     * 获取 开票人
     *
     * @return drawer 开票人
     */
    public String getDrawer() {
        // The CheckConvert list holds drawer and Drawer as separate entries, and
        // RecognitionConvert lists issuer and drawer.
        return this.drawer;
    }

    /**
     * 设置 开票人
     *
     * @param drawer 开票人
     */
    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * 获取 备注
     *
     * @return remark 备注
     */
    public String getRemark() {
        return this.remark;
    }

    /**
     * 设置 备注
     *
     * @param remark 备注
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 获取 作废标志
     *
     * @return cancellationMark 作废标志
     */
    public String getCancellationMark() {
        // cancellationMark has no annotation, while the nearby invoiceStatus and invalidDate
        // fields both have CheckConvert lists.
        return this.cancellationMark;
    }

    /**
     * 设置 作废标志
     *
     * @param cancellationMark 作废标志
     */
    public void setCancellationMark(String cancellationMark) {
        this.cancellationMark = cancellationMark;
    }

    /**
     * 获取 发票状态
     *
     * @return invoiceStatus 发票状态
     */
    public String getInvoiceStatus() {
        // invoiceStatus is free text, with no check against any fixed set of values.
        return this.invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public Date getInvalidDate() {
        // Returns the Date object itself. Because Date is mutable, a caller calling setTime on it
        // changes this invoice's value.
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        // Stores the caller's Date object rather than a copy, so later changes by the caller show
        // through here.
        this.invalidDate = invalidDate;
    }

    public String getCheckCode() {
        // checkCode has only a RecognitionConvert list (check_code, checkCode).
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getAuthenticateFlag() {
        return authenticateFlag;
    }

    public void setAuthenticateFlag(String authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    public Date getAuthenticateTime() {
        // Returns the stored Date by reference, sharing it with the caller as invalidDate does.
        return authenticateTime;
    }

    public void setAuthenticateTime(Date authenticateTime) {
        this.authenticateTime = authenticateTime;
    }

    public Date getSelectTime() {
        // selectTime is shared by reference in the same way, and its CheckConvert keys are gxsj
        // and selectTime.
        return selectTime;
    }

    public void setSelectTime(Date selectTime) {
        this.selectTime = selectTime;
    }

    public String getDeductionPurpose() {
        // deductionPurpose has no annotation, while deductionFlag has a CheckConvert list with the
        // single key deductionFlag.
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public String getManageStatus() {
        return manageStatus;
    }

    public void setManageStatus(String manageStatus) {
        this.manageStatus = manageStatus;
    }

    public String getTaxPeriod() {
        // taxPeriod is a String, and its CheckConvert keys taxPeriod and taxperiod differ only in
        // letter case.
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getAccountDate() {
        // accountDate is a String, unlike the Date-typed fields, so no date parsing or validation
        // happens when it is set.
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }

    public String getOriginalSalerTaxNo() {
        // originalSalerTaxNo carries no annotation, unlike salerTaxNo, so no key list names it.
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

    public String getInvoiceSource() {
        // invoiceSource is unannotated free text.
        return invoiceSource;
    }

    public void setInvoiceSource(String invoiceSource) {
        this.invoiceSource = invoiceSource;
    }

    public String getInvoiceRiskLevel() {
        // invoiceRiskLevel is unannotated and stored as a String, not a number, so levels compare
        // as text.
        return invoiceRiskLevel;
    }

    public void setInvoiceRiskLevel(String invoiceRiskLevel) {
        this.invoiceRiskLevel = invoiceRiskLevel;
    }

    public String getType() {
        // type is an unannotated String, with no check against a fixed set of values.
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getGoodsCode() {
        // goodsCode has a CheckConvert list with two keys, sphfwssflhbbm and goodsCode.
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getPreferentialPolicy() {
        // preferentialPolicy has no annotation and is stored as given.
        return preferentialPolicy;
    }

    public void setPreferentialPolicy(String preferentialPolicy) {
        this.preferentialPolicy = preferentialPolicy;
    }

    public String getZeroTaxRateFlag() {
        // zeroTaxRateFlag is independent of taxRate: setting taxRate to zero does not update this
        // flag, and setting this flag does not change taxRate.
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
