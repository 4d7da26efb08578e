/*
 * Carries one uploaded file through processing: where it lives and what it is, its raw bytes, the
 * invoice data read from it, a success flag with a message, and any child files split from it. The
 * sub-file list nests entities of the same type, so a split file forms a tree of entities.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件实体：文件地址、名称、类型、哈希、大小，本地解析出的发票信息，是否需要签名，
 * 源文件状态默认值，多页PDF第二页文本，以及拆分后的子文件(每页一张图片)。
 * 拆分结果按文件哈希缓存(JSON)，文件内容不进入缓存。
 */
public class FormFileEntity {

    private String fileUrl;

    private String fileName;

    private String fileType;

    private String fileHash;

    /**
     * An int, so a size above Integer.MAX_VALUE bytes (about 2 GB) cannot be held here.
     */
    private int fileSize;

    /**
     * Transient, so Java serialization leaves the bytes out and a deserialized entity has fileByte
     * null until it is set again.
     */
    private transient byte[] fileByte;

    private JSONObject invoiceInfo;

    private boolean signatureFlag;

    private String originalStateDefault;

    private String secondPageText;

    /**
     * A new entity counts as successful, so a failure must be recorded explicitly with
     * setSuccess(false), normally together with setMessage.
     */
    private boolean success = true;

    private String message;

    /**
     * Stays null until addSubFile or setSubFileList is called, so getSubFileList can return null
     * and callers must check before iterating.
     */
    private List<FormFileEntity> subFileList;

    public FormFileEntity() {
    }

    /**
     * Only url and name are set; size stays 0, signatureFlag false and success true.
     */
    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    /**
     * Creates the list on first use; a list given earlier through setSubFileList is appended to
     * directly, so it must accept add (a fixed-size list would throw
     * UnsupportedOperationException).
     */
    public void addSubFile(FormFileEntity subFile) {
        if (subFileList == null) {
            subFileList = new ArrayList<>();
        }
        subFileList.add(subFile);
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns the held array itself, so writing into it changes this entity's content.
     */
    public byte[] getFileByte() {
        return fileByte;
    }

    public void setFileByte(byte[] fileByte) {
        this.fileByte = fileByte;
    }

    public JSONObject getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(JSONObject invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public String getOriginalStateDefault() {
        return originalStateDefault;
    }

    public void setOriginalStateDefault(String originalStateDefault) {
        this.originalStateDefault = originalStateDefault;
    }

    public String getSecondPageText() {
        return secondPageText;
    }

    public void setSecondPageText(String secondPageText) {
        this.secondPageText = secondPageText;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<FormFileEntity> getSubFileList() {
        return subFileList;
    }

    public void setSubFileList(List<FormFileEntity> subFileList) {
        this.subFileList = subFileList;
    }
}
