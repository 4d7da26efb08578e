/*
 * Gathers the input of one expense bill import: header values, invoice, cover, attachment and
 * voucher lists, and flags for repeat import and attachment handling. Most members only store and
 * return values. setAttachList does the real work: it reads the updateAttachRelation code and the
 * attachData array from a JSON request, checks given attachment numbers against the rim_attach
 * table, and downloads and re-uploads web addresses. It then derives any missing number from the
 * bill type and an MD5 hex digest and replaces attachDTOList with the entries that survive.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.lang.StringUtils;

/**
 * 报销单导入的入参
 *
 */
public class ExpenseDTO {

    /**
     * Used only by setAttachList, to log the entries it skips.
     */
    private static Log LOGGER = LogFactory.getLog(ExpenseDTO.class);
    /**
     * 费控单号/报销单号（传入）
     */
    private String expenseNum;
    /**
     * 费控单据id（传入）
     */
    private String expenseId;
    /**
     * 入账类型（传入）
     */
    private String expenseType;
    /**
     * 报销单状态（传入）
     */
    private String status;
    /**
     * 单据来源
     */
    private String resource;

    /**
     * 动态对象ID（传入）
     */
    private String entityId;
    /**
     * 目标页面Id（传入）
     */
    private String viewPage;

    /**
     * 单据经办人（传入）
     */
    private String billUser;

    /**
     * 报销人id
     */
    private String reimbursingId;

    /**
     * 单据备注（传入）
     */
    private String remark;

    /**
     * appId（传入）
     */
    private String appId;

    /**
     * 单据日期（传入）
     */
    private Date expenseTime;

    /**
     * 制单人名称（传入）
     */
    private String creatorName;
    /**
     * 报销单位（传入）
     */
    private Long orgId;
    /**
     * 是否允许重复导入（传入）
     */
    private boolean allowRepeat = false;

    /**
     * 是否删除原附件关系
     */
    private boolean deleteAttachRelation = false;
    /**
     * Holds a code rather than a boolean: setAttachList writes "1" or "2", and the field stays
     * null when neither arrives. Its getter is isUpdateAttachRelation and returns this String.
     */
    private String updateAttachRelation;
    /**
     * Like allowRepeat and deleteAttachRelation, this primitive flag starts as false, so callers
     * that never set it read false rather than null.
     */
    private boolean updateInvoiceOrg = false;

    /**
     * These four lists stay null until a setter runs; attachDTOList is also replaced by
     * setAttachList when the request carries attachData.
     */
    private List<ExpenseInvoiceDTO> invoiceList;
    private List<ExpenseCoverDTO> coverDTOList;
    private List<ExpenseAttachDTO> attachDTOList;
    private List<ExpenseVoucherDTO> voucherList;
    /**
     * 批号
     */
    private String batch;
    /**
     * Each entry is a string-to-string map whose keys this class does not fix.
     */
    private List<Map<String, String>> botpBillList;
    /**
     * 源头单号
     */
    private String originalId;
    /**
     * 源头单据类型
     */
    private String originalType;
    /**
     * 日志行索引
     */
    private Integer rowIndex;
    /**
     * 业务系统单据状态
     */
    private String bussinSysBillStatus;
    /**
     * 申请单位对应的组织
     */
    private Long applyOrgId;


    /**
     * Kept as a separate value from bussinSysBillOrgCode; nothing here relates the two or maps
     * either one to orgId.
     */
    private String bussinSysOrgCode;

    private String bussinSysBillOrgCode;

    /**
     * 原币含税金额
     */
    private BigDecimal billTotalAmount;

    /**
     * 原币税额
     */
    private BigDecimal billTotalTaxAmount;

    /**
     * 币种
     */
    private Long currencyId;

    /**
     * 国籍
     */
    private Long country;

    /**
     * 付款条件
     */
    private String paymentTerms;
    /**
     * 付款方式
     */
    private String paymentMethod;
    /**
     * 实际到期日
     */
    private Date dueDate;
    /**
     * 请求人ID
     */
    private String bussinSysUserId;
    /**
     * 用户登录名
     */
    private String userLoginId;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 全额付款标识
     */
    private String fullPayFlag;

    /**
     * 发票更新类型
     */
    private String invoiceUpdateType;
    /**
     * 附件更新类型
     */
    private String attachmentUpdateType;

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<ExpenseCoverDTO> getCoverDTOList() {
        return coverDTOList;
    }

    public void setCoverDTOList(List<ExpenseCoverDTO> coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    public List<ExpenseAttachDTO> getAttachDTOList() {
        return attachDTOList;
    }

    public void setAttachDTOList(List<ExpenseAttachDTO> attachDTOList) {
        this.attachDTOList = attachDTOList;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    /**
     * Boxed Long, so it is null until set; applyOrgId is a separate value and is not filled from
     * this one.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Bill-level flag, false unless set. ExpenseInvoiceDTO keeps its own allowRepeat, and nothing
     * here copies one to the other.
     */
    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public boolean isDeleteAttachRelation() {
        return deleteAttachRelation;
    }

    public void setDeleteAttachRelation(boolean deleteAttachRelation) {
        this.deleteAttachRelation = deleteAttachRelation;
    }

    /**
     * Returns the stored String code ("1", "2" or null) despite the is prefix, so callers compare
     * strings rather than test a boolean.
     */
    public String isUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public void setUpdateAttachRelation(String updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }

    public boolean isUpdateInvoiceOrg() {
        return updateInvoiceOrg;
    }

    public void setUpdateInvoiceOrg(boolean updateInvoiceOrg) {
        this.updateInvoiceOrg = updateInvoiceOrg;
    }

    /**
     * The setter keeps the caller's Date reference, so changing that Date object afterwards also
     * changes what this getter returns.
     */
    public Date getExpenseTime() {
        return expenseTime;
    }

    public void setExpenseTime(Date expenseTime) {
        this.expenseTime = expenseTime;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Fills attachment data from a request object, which must not be null. When attachData is
     * absent, the current attachDTOList stays as it was. When it is present, a new list replaces
     * the old one even if every entry is skipped, so an empty array clears the attachments.
     * Surviving entries keep their input order, and each entry that has a number costs one
     * existence query against rim_attach.
     */
    public void setAttachList(JSONObject jsonObj) {
        // 是否更新附件关系
        String updateAttachRelation = jsonObj.getString("updateAttachRelation");
        // Accepts "1" exactly, or "Y" in any case, as code "1". Any other value, including null,
        // leaves the field as it was, so an earlier setting is not cleared.
        if (StringUtils.equals(updateAttachRelation, "1") || "Y".equalsIgnoreCase(updateAttachRelation)) {
            this.setUpdateAttachRelation("1");
        }
        // Exact match only, so text such as "02" or " 2" is ignored and the earlier value is kept.
        if (StringUtils.equals(updateAttachRelation, "2")) {
            this.setUpdateAttachRelation("2");
        }
        // billType is read once for the whole array and is used only as the prefix of derived
        // attachment numbers.
        JSONArray attachData = jsonObj.getJSONArray("attachData");
        String billType = jsonObj.getString("billType");
        if (attachData != null) {
            List<ExpenseAttachDTO> subList = new ArrayList<>(attachData.size());
            for (int i = 0; i < attachData.size(); i++) {
                ExpenseAttachDTO attachDTO = new ExpenseAttachDTO();
                // Each element must be a JSON object; a null element makes the getString calls
                // below fail.
                JSONObject attach = attachData.getJSONObject(i);

                // attachNo_1 wins when it has any non-whitespace text; otherwise attachNo is used,
                // which may itself be null or blank.
                String attachNo = attach.getString("attachNo_1");
                if (StringUtils.isBlank(attachNo)) {
                    attachNo = attach.getString("attachNo");
                }
                String attachUrl = attach.getString("attachUrl");
                // A given number must already exist in rim_attach under attach_no. An unknown
                // number drops the entry instead of falling back to the address.
                if (StringUtils.isNotEmpty(attachNo)) {
                    // 根据附件编码查询附件是否存在，不存在不处理
                    boolean exists = QueryServiceHelper.exists("rim_attach", new QFilter[]{new QFilter("attach_no", "=", attachNo)});
                    if (!exists) {
                        LOGGER.info("附件编码在库中无对应附件，不处理");
                        continue;
                    }
                } else if (StringUtils.isNotEmpty(attachUrl) && (attachUrl.startsWith("https:") || attachUrl.startsWith("http:"))) {
                    // 附件编码为空，则下载后重新上传
                    attachUrl = FileUtils.downLoadAndUpload(attachUrl);
                }
                // Runs after the download step, so the digest is taken of the address returned by
                // FileUtils.downLoadAndUpload, not the one sent in. Addresses not starting with
                // http: or https: are hashed as given. For example, billType "INV" and address A
                // give "INV" followed by MD5.md5Hex(A). A null billType puts the text null in
                // front, as Java string concatenation does.
                if (StringUtils.isEmpty(attachNo) && StringUtils.isNotEmpty(attachUrl)) {
                    attachNo = billType + MD5.md5Hex(attachUrl);
                }

                // Drops entries still without a usable number, for example when both number fields
                // and attachUrl are empty.
                if (StringUtils.isBlank(attachNo)) {
                    LOGGER.info("不存在附件编码，不处理");
                    continue;
                }

                // The remark comes from the key remark, and attachUrl is the possibly replaced
                // address from above. The other values are copied under their own keys and may be
                // null.
                attachDTO.setAttachName(attach.getString("attachName"));
                attachDTO.setAttachRemark(attach.getString("remark"));
                attachDTO.setAttachUrl(attachUrl);
                attachDTO.setAttachType(attach.getString("attachType"));
                attachDTO.setSerialNo(attach.getString("serialNo"));
                attachDTO.setAttachNo(attachNo);
                attachDTO.setSnapshotUrl(attach.getString("snapshotUrl"));
                attachDTO.setFileExtension(attach.getString("fileExtension"));
                attachDTO.setOriginalFileName(attach.getString("originalFileName"));
                attachDTO.setAttachCategory(attach.getString("attachCategory"));
                attachDTO.setAttachId(attach.getString("attachId"));
                subList.add(attachDTO);
            }
            // Assigned only after the loop, so an exception inside it leaves the previous list in
            // place, although updateAttachRelation may already have changed.
            this.setAttachDTOList(subList);
        }
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public List<Map<String, String>> getBotpBillList() {
        return botpBillList;
    }

    public void setBotpBillList(List<Map<String, String>> botpBillList) {
        this.botpBillList = botpBillList;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public String getBussinSysBillStatus() {
        return bussinSysBillStatus;
    }

    public void setBussinSysBillStatus(String bussinSysBillStatus) {
        this.bussinSysBillStatus = bussinSysBillStatus;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public String getBussinSysOrgCode() {
        return bussinSysOrgCode;
    }

    public void setBussinSysOrgCode(String bussinSysOrgCode) {
        this.bussinSysOrgCode = bussinSysOrgCode;
    }

    public String getBussinSysBillOrgCode() {
        return bussinSysBillOrgCode;
    }

    public void setBussinSysBillOrgCode(String bussinSysBillOrgCode) {
        this.bussinSysBillOrgCode = bussinSysBillOrgCode;
    }

    /**
     * Amounts are BigDecimal and null until set; nothing here checks billTotalTaxAmount against
     * billTotalAmount.
     */
    public BigDecimal getBillTotalAmount() {
        return billTotalAmount;
    }

    public void setBillTotalAmount(BigDecimal billTotalAmount) {
        this.billTotalAmount = billTotalAmount;
    }

    public BigDecimal getBillTotalTaxAmount() {
        return billTotalTaxAmount;
    }

    public void setBillTotalTaxAmount(BigDecimal billTotalTaxAmount) {
        this.billTotalTaxAmount = billTotalTaxAmount;
    }

    /**
     * Payment terms and method are free strings, stored without checking against any list of
     * codes.
     */
    public String getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getBussinSysUserId() {
        return bussinSysUserId;
    }

    public void setBussinSysUserId(String bussinSysUserId) {
        this.bussinSysUserId = bussinSysUserId;
    }

    public String getUserLoginId() {
        return userLoginId;
    }

    public void setUserLoginId(String userLoginId) {
        this.userLoginId = userLoginId;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public String getFullPayFlag() {
        return fullPayFlag;
    }

    public void setFullPayFlag(String fullPayFlag) {
        this.fullPayFlag = fullPayFlag;
    }

    public List<ExpenseVoucherDTO> getVoucherList() {
        return voucherList;
    }

    public void setVoucherList(List<ExpenseVoucherDTO> voucherList) {
        this.voucherList = voucherList;
    }

    /**
     * Both update types are plain strings kept apart from updateAttachRelation; setAttachList
     * reads neither of them.
     */
    public String getInvoiceUpdateType() {
        return invoiceUpdateType;
    }

    public void setInvoiceUpdateType(String invoiceUpdateType) {
        this.invoiceUpdateType = invoiceUpdateType;
    }

    public String getAttachmentUpdateType() {
        return attachmentUpdateType;
    }

    public void setAttachmentUpdateType(String attachmentUpdateType) {
        this.attachmentUpdateType = attachmentUpdateType;
    }
}
