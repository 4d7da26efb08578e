/*
 * Carries one attachment passed in by expense management: its identity, names, file locations and
 * the invoice it belongs to. These are plain mutable properties with no checks. Each getter and
 * setter reads or writes one field as it is, so any field stays null until it is set, and a setter
 * accepts null or blank.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 报销管理入参附件信息
 */
public class ExpenseAttachDTO {

    /** 附件id */
    private String attachId;

    /** 附件编码 */
    private String attachNo;

    /** 附件名称 */
    private String attachName;

    /** 附件备注 */
    private String attachRemark;

    /** 附件类型（文件扩展名） */
    private String attachType;

    /** 附件地址 */
    private String attachUrl;

    /** 关联的发票流水号 */
    private String serialNo;

    /** 快照地址 */
    private String snapshotUrl;

    /** 文件扩展名 */
    private String fileExtension;

    /** 原文件名 */
    private String originalFileName;

    /** 附件分类 */
    private String attachCategory;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachRemark() {
        return attachRemark;
    }

    public void setAttachRemark(String attachRemark) {
        this.attachRemark = attachRemark;
    }

    /**
     * attachType and fileExtension are separate fields; setting one does not fill the other, so a
     * caller that reads either one must set it.
     */
    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    /**
     * Holds a single serial number, so in this object an attachment links to at most one invoice.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * snapshotUrl and attachUrl are independent; neither is derived from the other.
     */
    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * originalFileName is kept apart from attachName, so changing attachName leaves the original
     * name as it was set.
     */
    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getAttachCategory() {
        return attachCategory;
    }

    public void setAttachCategory(String attachCategory) {
        this.attachCategory = attachCategory;
    }
}
