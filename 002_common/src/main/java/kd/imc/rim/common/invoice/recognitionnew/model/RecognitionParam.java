/*
 * Holds the input for one recognition call. The constructor fixes the file stream and the
 * extension map, and every other value is filled in through setters afterward. RecognitionService
 * uses localHash and pageNo, together with its own service type, as the cache key. cacheHour
 * controls how long a cached result can be read back. fileName and localUrl are copied into the
 * stored cache row.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * 识别参数：待识别文件的字节流、扩展参数（eid、taxNo、orgId、recogType）及识别配置
 */
public class RecognitionParam {

    /**
     * 待识别文件
     */
    private ByteArrayInputStream fileByteArrayInputStream;

    /**
     * 扩展参数
     */
    private Map<String, Object> extMap;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件服务器地址（整个上传文件）
     */
    private String localUrl;

    /**
     * 文件hash（整个上传文件）
     */
    private String localHash;

    /**
     * 当前页文件地址
     */
    private String fileUrl;

    /**
     * 页码，从1开始
     */
    private int pageNo;

    /**
     * 识别结果缓存小时数
     */
    private int cacheHour;

    /**
     * 识别类型：2 海外票据
     */
    private String recogType;

    /**
     * 识别配置（rim_recog_check）
     */
    private Map<String, String> recogConfigMap;

    /**
     * Only the stream and the extension map are set here. Every other field stays null, or zero
     * for pageNo and cacheHour, until its setter runs. A zero cacheHour means cache reads are
     * skipped.
     */
    public RecognitionParam(ByteArrayInputStream fileByteArrayInputStream, Map<String, Object> extMap) {
        this.fileByteArrayInputStream = fileByteArrayInputStream;
        this.extMap = extMap;
    }

    public ByteArrayInputStream getFileByteArrayInputStream() {
        return fileByteArrayInputStream;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * localUrl is saved as file_url of the cached row. fileUrl, the single page's address, is not
     * used by the cache methods.
     */
    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    /**
     * A null or empty hash makes RecognitionService neither read nor write its cache for this
     * parameter.
     */
    public String getLocalHash() {
        return localHash;
    }

    public void setLocalHash(String localHash) {
        this.localHash = localHash;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Part of the cache key. Two pages of the same file are cached separately because their page
     * numbers differ.
     */
    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getCacheHour() {
        return cacheHour;
    }

    /**
     * For example, 24 keeps a saved result readable for a day. Zero or a negative value turns
     * cache reads off, but not cache writes.
     */
    public void setCacheHour(int cacheHour) {
        this.cacheHour = cacheHour;
    }

    public String getRecogType() {
        return recogType;
    }

    public void setRecogType(String recogType) {
        this.recogType = recogType;
    }

    public Map<String, String> getRecogConfigMap() {
        return recogConfigMap;
    }

    public void setRecogConfigMap(Map<String, String> recogConfigMap) {
        this.recogConfigMap = recogConfigMap;
    }
}
