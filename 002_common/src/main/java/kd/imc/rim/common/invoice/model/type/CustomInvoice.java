/*
 * Mutable bean, a subclass of Invoice, that holds one customs payment document. It covers importer
 * and buyer identities, tax numbers, trade and delivery references, and authentication, selection
 * and deduction status. Each field has a plain getter and setter with no checks.
 * @RecognitionConvert sits on a few identity and bank fields, @CheckConvert on the number, name,
 * tax number and status fields, and @NullValidate only on customDeclarationNo. deptName and
 * buyerName carry identical @CheckConvert keys, as do deptTaxNo and buyerTaxNo. authenticateTime
 * and selectTime are Dates, while taxPeriod, accountDate and payLimitDate stay Strings.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海关缴款书 模型
 */
public class CustomInvoice extends Invoice {

    // 领取机关
    private String getOffice;

    // 海关缴款书号码
    @NullValidate
    @RecognitionConvert(keys = {"customDeclarationNo", "number"})
    @CheckConvert(keys = {"customDeclarationNo", "number", "hgjkshm"})
    private String customDeclarationNo;

    // 进口单位名称
    @RecognitionConvert(keys = {"deptName", "company_name"})
    @CheckConvert(keys = {"deptName", "company_name", "jkdwrnsrmc", "buyerName"})
    private String deptName;

    // 购买方名称
    @RecognitionConvert(keys = {"deptName", "company_name", "buyerName"})
    @CheckConvert(keys = {"deptName", "company_name", "jkdwrnsrmc", "buyerName"})
    private String buyerName;

    // 进口单位-纳税人识别号
    @CheckConvert(keys = {"buyerTaxNo", "deptTaxNo", "jkdwrnsrsbh"})
    private String deptTaxNo;

    //购买方税号
    @CheckConvert(keys = {"buyerTaxNo", "deptTaxNo", "jkdwrnsrsbh"})
    private String buyerTaxNo;

    // 二级公司名称
    @RecognitionConvert(keys = {"secondDeptName", "second_company_name"})
    private String secondDeptName;

    // 二级公司-纳税人识别号
    private String secondDeptTaxNo;

    // 进口单位-账号
    @RecognitionConvert(keys = {"deptAccount", "account"})
    private String deptAccount;

    // 进口单位-开户行
    @RecognitionConvert(keys = {"deptBank", "account_bank"})
    private String deptBank;

    /**
     * declareNo has no annotation or comment; it is a plain String reached through its own getter
     * and setter.
     */
    private String declareNo;

    /**
     * applyDeptNo is likewise unannotated and stored exactly as set.
     */
    private String applyDeptNo;

    /**
     * contractNo is likewise unannotated, with no format enforced here.
     */
    private String contractNo;

    // 运输工具名称及号码
    private String transToolNo;

    // 缴款期限
    private String payLimitDate;

    /**
     * Like the fields above, dealGoodsNo carries no key annotation.
     */
    private String dealGoodsNo;

    // 贸易方式
    private String modeTrade;

    /**
     * budgetAccountCode has no annotation, and nothing here enforces a format for it.
     */
    private String budgetAccountCode;

    /**
     * codeCollectionTreasury is likewise an unannotated String with no format enforced here.
     */
    private String codeCollectionTreasury;

    // 提/装货单号
    private String deliveryNo;

    // 	认证标记
    private String authenticateFlag;

    // 认证时间
    @CheckConvert(keys = {"rzrq", "authenticateTime"})
    private Date authenticateTime;

    // 勾选时间
    @CheckConvert(keys = {"gxsj", "selectTime"})
    private Date selectTime;

    //税款所属期
    @CheckConvert(keys = {"ssq", "taxPeriod"})
    private String taxPeriod;

    // 抵扣用途
    private String deductionPurpose;

    // 抵扣勾选标识
    private String deductionFlag;

    // 管理状态
    @CheckConvert(keys = {"glzt", "manageStatus"})
    private String manageStatus;

    //入账期间
    private String accountDate;

    //关区代码
    private String portCode;
    //报关单位名称
    private String customsName;
    // 备注
    private String remark;
    // 科目
    private String subject;

    /**
     * items has no annotation; getItems hands back this same JSONArray, so edits to it show up in
     * this object.
     */
    private JSONArray items;


    /**
     * The field is named getOffice, so its accessors become getGetOffice and setGetOffice, and
     * bean introspection sees a property called getOffice.
     */
    public String getGetOffice() {
        return getOffice;
    }

    public void setGetOffice(String getOffice) {
        this.getOffice = getOffice;
    }


    public String getCustomDeclarationNo() {
        return customDeclarationNo;
    }

    public void setCustomDeclarationNo(String customDeclarationNo) {
        this.customDeclarationNo = customDeclarationNo;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }


    public String getDeptTaxNo() {
        return deptTaxNo;
    }

    public void setDeptTaxNo(String deptTaxNo) {
        this.deptTaxNo = deptTaxNo;
    }

    public String getSecondDeptName() {
        return secondDeptName;
    }

    public void setSecondDeptName(String secondDeptName) {
        this.secondDeptName = secondDeptName;
    }

    /**
     * secondDeptTaxNo has no annotation, while secondDeptName does have recognition keys.
     */
    public String getSecondDeptTaxNo() {
        return secondDeptTaxNo;
    }

    public void setSecondDeptTaxNo(String secondDeptTaxNo) {
        this.secondDeptTaxNo = secondDeptTaxNo;
    }

    public String getDeptAccount() {
        return deptAccount;
    }

    public void setDeptAccount(String deptAccount) {
        this.deptAccount = deptAccount;
    }

    public String getDeptBank() {
        return deptBank;
    }

    public void setDeptBank(String deptBank) {
        this.deptBank = deptBank;
    }

    public String getDeclareNo() {
        return declareNo;
    }

    public void setDeclareNo(String declareNo) {
        this.declareNo = declareNo;
    }

    public String getApplyDeptNo() {
        return applyDeptNo;
    }

    public void setApplyDeptNo(String applyDeptNo) {
        this.applyDeptNo = applyDeptNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getTransToolNo() {
        return transToolNo;
    }

    public void setTransToolNo(String transToolNo) {
        this.transToolNo = transToolNo;
    }

    public String getPayLimitDate() {
        return payLimitDate;
    }

    public void setPayLimitDate(String payLimitDate) {
        this.payLimitDate = payLimitDate;
    }

    public String getDealGoodsNo() {
        return dealGoodsNo;
    }

    public void setDealGoodsNo(String dealGoodsNo) {
        this.dealGoodsNo = dealGoodsNo;
    }

    public String getModeTrade() {
        return modeTrade;
    }

    public void setModeTrade(String modeTrade) {
        this.modeTrade = modeTrade;
    }

    public String getBudgetAccountCode() {
        return budgetAccountCode;
    }

    public void setBudgetAccountCode(String budgetAccountCode) {
        this.budgetAccountCode = budgetAccountCode;
    }

    public String getCodeCollectionTreasury() {
        return codeCollectionTreasury;
    }

    public void setCodeCollectionTreasury(String codeCollectionTreasury) {
        this.codeCollectionTreasury = codeCollectionTreasury;
    }

    public String getDeliveryNo() {
        return deliveryNo;
    }

    public void setDeliveryNo(String deliveryNo) {
        this.deliveryNo = deliveryNo;
    }

    public String getAuthenticateFlag() {
        return authenticateFlag;
    }

    public void setAuthenticateFlag(String authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    /**
     * authenticateTime and selectTime are held as Date and returned as the stored reference,
     * unlike taxPeriod, which stays a String.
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
     * deductionPurpose and deductionFlag carry no key annotation, unlike manageStatus, and their
     * values are not restricted here.
     */
    public String getDeductionPurpose() {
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


    public String getPortCode() {
        return portCode;
    }

    public void setPortCode(String portCode) {
        this.portCode = portCode;
    }

    public String getCustomsName() {
        return customsName;
    }

    public void setCustomsName(String customsName) {
        this.customsName = customsName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * taxPeriod is a free-form String; no period format is checked on set.
     */
    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    /**
     * accountDate is a String, so nothing here converts or validates it as a date.
     */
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

    /**
     * subject has no annotation and is stored as given.
     */
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns buyerName only, with no fallback: if only deptName was set, this returns null.
     */
    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * Returns buyerTaxNo only, with no fallback to deptTaxNo, so it is null when only the
     * department tax number was set.
     */
    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }
}
