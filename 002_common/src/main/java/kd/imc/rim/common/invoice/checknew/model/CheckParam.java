/*
 * Carries the inputs for one invoice verification request and normalizes them once, in the two
 * constructors, which differ only in taking the issue date as text or as a Date. Both clear the
 * invoice code for 20-character invoice numbers, for the two electric types and for a null or
 * literal "null" code. Both route the amount into totalAmount for 20-character numbers and into
 * invoiceMoney otherwise, leaving the other amount null. The setters overwrite fields without any
 * of this normalization, and toString renders the main fields as a JSON-like string.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * @Description 发票查验信息
 */
public class CheckParam implements Serializable {
    /**
     * 发票代码
     */
    private String invoiceCode;
    /**
     * 发票号码
     */
    private String invoiceNo;
    /**
     * 发票类型
     */
    private Long invoiceType;
    /**
     * 开票日期(yyyyMMdd) 形式
     */
    private String invoiceDate;
    /**
     * 发票金额（金额不含税）
     */
    private BigDecimal invoiceMoney;
    /**
     * 发票 totalAmount(金额含税)
     */
    private BigDecimal totalAmount;
    /**
     * 校验码
     */
    private String checkCode;

    /**
     * 数电发票号码
     */
    private String etaxInvoiceNo;
    /**
     * 缓存查重时间，过期时间
     */
    private int cacheDate = 0;

    /**
     * 扩展信息
     */
    private Map<String, Object> extMap;

    /**
     * 是否有文件信息
     */
    private Boolean haveFile = Boolean.FALSE;

    /**
     * 不使用缓数据
     */
    private Boolean noCache = Boolean.FALSE;

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    /**
     * @param invoiceCode   发票代码
     * @param invoiceNo     发票号码
     * @param invoiceType   发票类型
     * @param invoiceDate   开票日期
     * @param invoiceMoney  发票金额（金额不含税）
     * @param checkCode     校验码
     * @param extMap        扩展信息
     */
    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType,
                      String invoiceDate, BigDecimal invoiceMoney, String checkCode,
                      Map<String, Object> extMap) {
        // Normalization runs on the raw arguments before any field is set; isPutEmptyInvoiceCode
        // decides when an empty code is stored instead of the given one.
        if (isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)) {
            invoiceCode = "";
        }
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        // Text containing dashes is reduced to eight characters: a value shaped like yyyy-MM-dd
        // HH:mm:ss loses its dashes and then everything after the first eight characters, leaving
        // yyyyMMdd. Text without a dash is stored unchanged. Dashed text shorter than eight
        // characters after stripping makes substring throw StringIndexOutOfBoundsException.
        if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate.contains("-")) {
            invoiceDate = invoiceDate.replaceAll("-", "").substring(0, 8);
        }
        this.invoiceDate = invoiceDate;
        // A 20-character invoice number sends the passed amount to totalAmount and leaves
        // invoiceMoney null. Any other number, including null or empty, does the reverse, so
        // callers must read the getter that matches the number's length.
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {//数电发票
            this.totalAmount = invoiceMoney;
        } else {
            this.invoiceMoney = invoiceMoney;
        }
        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    /**
     * 是否使用空的发票代码
     */
    private boolean isPutEmptyInvoiceCode(String invoiceCode, String invoiceNo, Long invoiceType) {
        // True when any one case holds: the code is null or the text "null", the number has
        // exactly 20 characters, or the type equals the code of ELECTRIC_ORDINARY or
        // ELECTRIC_SPECIAL. An empty but non-null code does not match by itself.
        return invoiceCode == null || "null".equals(invoiceCode) ||
                (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) ||
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType);
    }

    /**
     * @param invoiceCode  发票代码
     * @param invoiceNo    发票号码
     * @param invoiceType  发票类型
     * @param invoiceDate  开票日期
     * @param invoiceMoney 发票金额（金额不含税）
     * @param checkCode    校验码
     * @param extMap       扩展信息
     */
    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType,
                      Date invoiceDate, BigDecimal invoiceMoney, String checkCode,
                      Map<String, Object> extMap) {
        if (isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)) {
            invoiceCode = "";
        }
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        // The stored date is an empty string, not null, when the Date argument is null; the text
        // constructor instead keeps a null date as null.
        this.invoiceDate = "";

        if (invoiceDate != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String invoiceDateStr = formatter.format(invoiceDate);
            if (invoiceDateStr.contains("-")) {
                invoiceDateStr = invoiceDateStr.replaceAll("-", "").substring(0, 8);
            }
            this.invoiceDate = invoiceDateStr;
        }

        // Same amount routing as the text constructor: 20 characters go to totalAmount, anything
        // else to invoiceMoney.
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {//数电发票
            this.totalAmount = invoiceMoney;
        } else {
            this.invoiceMoney = invoiceMoney;
        }
        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(BigDecimal invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    @Override
    public String toString() {
        // Numbers and invoiceType are written unquoted, so a null amount prints as null. String
        // fields are wrapped in quotes, so a null string prints as the quoted text "null". extMap,
        // etaxInvoiceNo and cacheDate are left out.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"invoiceCode\":\"")
                .append(invoiceCode).append('\"');
        sb.append(",\"invoiceNo\":\"")
                .append(invoiceNo).append('\"');
        sb.append(",\"invoiceType\":")
                .append(invoiceType);
        sb.append(",\"invoiceDate\":\"")
                .append(invoiceDate).append('\"');
        sb.append(",\"invoiceMoney\":")
                .append(invoiceMoney);
        sb.append(",\"totalAmount\":")
                .append(totalAmount);
        sb.append(",\"checkCode\":\"")
                .append(checkCode).append('\"');
        sb.append(",\"haveFile\":\"")
                .append(haveFile).append('\"');
        // noCache appears only when true, so a default request's string has no noCache key at all.
        if (isNoCache()){
            sb.append(",\"noCache\":\"")
                    .append(noCache).append('\"');
        }
        sb.append('}');
        return sb.toString();
    }

    public int getCacheDate() {
        return cacheDate;
    }

    public void setCacheDate(int cacheDate) {
        this.cacheDate = cacheDate;
    }

    public Boolean getHaveFile() {
        return haveFile;
    }

    public void setHaveFile(Boolean haveFile) {
        this.haveFile = haveFile;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    /**
     * Unboxes the Boolean field. It starts as FALSE and the setter takes a primitive, so the shown
     * code never leaves it null.
     */
    public boolean isNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }
}
