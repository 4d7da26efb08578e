/*
 * Plain data holder passed to IRecognitionListener.handle, carrying the file's url and name, the
 * page position and that page's invoices. isFinished compares the page index with the page count;
 * the other members are getters and setters.
 */
package kd.imc.rim.common.invoice.recognition.listener;

import com.alibaba.fastjson.JSONArray;

/**
 * 识别通知内容：文件、当前页/总页数、本页识别出的发票（及导入失败的发票）。总页数为0表示识别失败
 */
public class RecognitionListenerResult {

    private String fileUrl;

    private String fileName;

    /**
     * 当前页，从1开始
     */
    private int recognitionIndex;

    /**
     * 总页数
     */
    private int recognitionSize;

    /**
     * 本页识别（导入）成功的发票
     */
    private JSONArray recognitionInvoice = new JSONArray();

    /**
     * 导入失败的发票
     */
    private JSONArray importFailInvoice = new JSONArray();

    /**
     * Leaves both arrays empty rather than null, while url and name stay null and both counts stay
     * zero, so isFinished() returns true.
     */
    public RecognitionListenerResult() {
    }

    /**
     * The invoice array is stored as passed, so a null argument makes getRecognitionInvoice return
     * null; the import-fail array stays empty.
     */
    public RecognitionListenerResult(String fileUrl, String fileName, int recognitionIndex, int recognitionSize,
            JSONArray recognitionInvoice) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.recognitionIndex = recognitionIndex;
        this.recognitionSize = recognitionSize;
        this.recognitionInvoice = recognitionInvoice;
    }

    /**
     * 是否最后一页
     */
    public boolean isFinished() {
        // Counts are 1-based: page 2 of 3 gives false and page 3 of 3 gives true. A total of 0,
        // which signals failure, makes every non-negative index count as finished.
        return recognitionIndex >= recognitionSize;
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

    public int getRecognitionIndex() {
        return recognitionIndex;
    }

    public void setRecognitionIndex(int recognitionIndex) {
        this.recognitionIndex = recognitionIndex;
    }

    public int getRecognitionSize() {
        return recognitionSize;
    }

    public void setRecognitionSize(int recognitionSize) {
        this.recognitionSize = recognitionSize;
    }

    public JSONArray getRecognitionInvoice() {
        return recognitionInvoice;
    }

    public void setRecognitionInvoice(JSONArray recognitionInvoice) {
        this.recognitionInvoice = recognitionInvoice;
    }

    public JSONArray getImportFailInvoice() {
        return importFailInvoice;
    }

    public void setImportFailInvoice(JSONArray importFailInvoice) {
        this.importFailInvoice = importFailInvoice;
    }
}
