/*
 * Carries one invoice line of an expense import: its deduction, transfer-out and reimbursement
 * amounts, the bill and organisation it belongs to, repeat-import settings and free extension
 * data. Each member is a plain accessor that stores or returns the value as given. There are no
 * defaults beyond the false allowRepeat flag and no checks between related amounts. Equality is
 * Object identity, since equals and hashCode are not overridden.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public class ExpenseInvoiceDTO {

    /**
     * 序号
     */
    private String serialNo;
    /**
     * 是否用于抵扣
     */
    private String deductionFlag;
    /**
     * 抵扣金额
     */
    private BigDecimal deductionAmount;
    /**
     * 有效税额
     */
    private BigDecimal effectiveTaxAmount;
    /**
     * 转出金额
     */
    private BigDecimal outputAmount;
    /**
     * 备注
     */
    private String remark;

    /**
     * 分录id
     */
    private String entryId;

    /**
     * 报销金额
     */
    private java.math.BigDecimal expenseAmount;

    /**
     * 是否允许重复导入
     */
    private boolean allowRepeat = false;

    /**
     * A JSON array whose element structure is not fixed here. The setter keeps the caller's
     * reference, so later edits to that array show through the getter.
     */
    private JSONArray repeatBillsScope;

    /**
     * 原始状态
     */
    private String originalState;

    /**
     * 所属组织
     */
    private Long orgId;

    /**
     * 外部组织
     */
    private Long outerOrgId;
    /**
     * 报销单据id
     */
    private String expenseId;

    /**
     * 报销单号
     */
    private String expenseNum;
    /**
     * 不可抵扣类型
     */
    private String notDeductibleType;
    /**
     * 抵扣用途
     */
    private String deductionPurpose;

    /**
     * Open-ended extension data, held by reference like repeatBillsScope and null until set.
     */
    private JSONObject extInfo;
    /**
     * 日志行索引
     */
    private Integer rowIndex;

    private String invoiceResource;

    /**
     * 业务系统编码
     */
    private String bussinSysCode;

    /**
     * 发票夹编码
     */
    private String invFolderNo;
    /**
     * 单据保存初始原发票金额
     */
    private BigDecimal initialInvAmount;
    /**
     * 单据最终原发票金额
     */
    private BigDecimal finalInvAmount;
    /**
     * 费控原发票税额
     */
    private BigDecimal billTaxAmount;

    /**
     * Unlike the other amounts, this is a String, so callers must parse it before arithmetic and
     * handle a null or non-numeric value themselves.
     */
    private String availabilityRemainAmount;

    /**
     * 剩余转出税额
     */
    private BigDecimal rolloutTaxAmount;

    /**
     *剩余转出原因
     */
    private String rolloutReason;
    /**
     * 基础科目编码
     */
    private String accountItemCode;
    /**
     * 基础科目名称
     */
    private String accountItemDescript;
    /**
     * 费控单据状态
     */
    private String bussinSysBillStatus;
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Stored as a string rather than a boolean, so the accepted codes are decided by whoever reads
     * it.
     */
    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(BigDecimal deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Declared with the full java.math.BigDecimal name, which is the same type as the other
     * amounts; null until set.
     */
    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    /**
     * orgId and outerOrgId are independent boxed Long values, and neither is derived from the
     * other.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }

    public String getNotDeductibleType() {
        return notDeductibleType;
    }

    public void setNotDeductibleType(String notDeductibleType) {
        this.notDeductibleType = notDeductibleType;
    }

    /**
     * Invoice-level flag that starts false; nothing in this class reads it from ExpenseDTO's
     * allowRepeat.
     */
    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public String getInvFolderNo() {
        return invFolderNo;
    }

    public void setInvFolderNo(String invFolderNo) {
        this.invFolderNo = invFolderNo;
    }

    /**
     * The initial and final amounts are kept separately; this class neither computes one from the
     * other nor compares them.
     */
    public BigDecimal getInitialInvAmount() {
        return initialInvAmount;
    }

    public void setInitialInvAmount(BigDecimal initialInvAmount) {
        this.initialInvAmount = initialInvAmount;
    }

    public BigDecimal getFinalInvAmount() {
        return finalInvAmount;
    }

    public void setFinalInvAmount(BigDecimal finalInvAmount) {
        this.finalInvAmount = finalInvAmount;
    }

    public BigDecimal getBillTaxAmount() {
        return billTaxAmount;
    }

    public void setBillTaxAmount(BigDecimal billTaxAmount) {
        this.billTaxAmount = billTaxAmount;
    }

    public String getAvailabilityRemainAmount() {
        return availabilityRemainAmount;
    }

    public void setAvailabilityRemainAmount(String availabilityRemainAmount) {
        this.availabilityRemainAmount = availabilityRemainAmount;
    }

    /**
     * Paired with rolloutReason, but either may be set without the other, since the setters check
     * nothing.
     */
    public BigDecimal getRolloutTaxAmount() {
        return rolloutTaxAmount;
    }

    public void setRolloutTaxAmount(BigDecimal rolloutTaxAmount) {
        this.rolloutTaxAmount = rolloutTaxAmount;
    }

    public String getRolloutReason() {
        return rolloutReason;
    }

    public void setRolloutReason(String rolloutReason) {
        this.rolloutReason = rolloutReason;
    }

    public String getAccountItemCode() {
        return accountItemCode;
    }

    public void setAccountItemCode(String accountItemCode) {
        this.accountItemCode = accountItemCode;
    }

    public String getAccountItemDescript() {
        return accountItemDescript;
    }

    public void setAccountItemDescript(String accountItemDescript) {
        this.accountItemDescript = accountItemDescript;
    }

    /**
     * Same name as the field in ExpenseDTO, but this is a separate copy held per invoice line.
     */
    public String getBussinSysBillStatus() {
        return bussinSysBillStatus;
    }

    public void setBussinSysBillStatus(String bussinSysBillStatus) {
        this.bussinSysBillStatus = bussinSysBillStatus;
    }

    public String getBussinSysCode() {
        return bussinSysCode;
    }

    public void setBussinSysCode(String bussinSysCode) {
        this.bussinSysCode = bussinSysCode;
    }

    public JSONArray getRepeatBillsScope() {
        return repeatBillsScope;
    }

    public void setRepeatBillsScope(JSONArray repeatBillsScope) {
        this.repeatBillsScope = repeatBillsScope;
    }

    public Long getOuterOrgId() {
        return outerOrgId;
    }

    public void setOuterOrgId(Long outerOrgId) {
        this.outerOrgId = outerOrgId;
    }

    /**
     * Bill id and number are repeated on each invoice line, so they can differ from the enclosing
     * ExpenseDTO when set separately.
     */
    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }
}
