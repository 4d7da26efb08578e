/*
 * Carries one cover of an imported expense bill as a plain data holder: its content, type, code,
 * two addresses and an internal-generation flag. Its accessors store and return values as given,
 * with no checks or conversions.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 报销管理入参封面信息
 *
 */
public class ExpenseCoverDTO {
    /**
     * 附件base64信息
     */
    private String base64;
    // 文件类型
    private Integer fileType;
    /**
     * 封面编码
     */
    private String coverNo;

    /**
     * 封面本地地址
     */
    private String localUrl;

    /**
     * 封面快照地址
     */
    private String snapshotUrl;

    /**
     * 是否内部生成
     */
    private boolean internal;


    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    /**
     * Boxed Integer, so it reads null until set, unlike the primitive internal flag.
     */
    public Integer getFileType() {
        return fileType;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }


    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    /**
     * Reads false when setInternal was never called, because a boolean field defaults to false.
     */
    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
