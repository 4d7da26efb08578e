/*
 * Carries the data of one digital invoice, general or special, into FullDigitalEInvoicePdfService,
 * which reads the fields through the getters and draws each non-empty one as a line or, for the
 * items, as a table. The setters only store what they are given; nothing is checked, defaulted or
 * copied, so the caller keeps ownership of the item list.
 */
package kd.imc.rim.file.service.einvoicepdf.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 全电发票（普通发票、增值税专用发票）的票面数据，用于生成底账PDF。
 */
public class FullDigitalEInvoice {

    /** 是否进项发票 */
    private boolean input;

    /** 发票号码 */
    private String invoiceNo;

    /** 开票日期 */
    private Date issueTime;

    /** 发票类型（发票云编码） */
    private String invoiceType;

    /** 购买方名称 */
    private String buyerName;

    /** 购买方税号 */
    private String buyerTaxNo;

    /** 销售方名称 */
    private String salerName;

    /** 销售方税号 */
    private String salerTaxNo;

    /** 合计金额 */
    private BigDecimal invoiceAmount;

    /** 合计税额 */
    private BigDecimal totalTaxAmount;

    /** 价税合计 */
    private BigDecimal totalAmount;

    /** 开票人 */
    private String drawer;

    /** 备注 */
    private String remark;

    /** 特定业务类型 */
    private String specialType;

    /** 项目明细 */
    private List<FullDigitalEInvoiceItem> itemList;

    public void setInput(boolean input) {
        this.input = input;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Drawn as year, month and day; any time of day is dropped.
     */
    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    /**
     * "27", or the code of InputInvoiceTypeEnum.ELECTRIC_SPECIAL, selects the special-invoice
     * title; any other value the general one.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * Drawn rounded half up to two places, as are the tax and total amounts; null leaves the line
     * out.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * A null or empty remark leaves out its line, as does a null or empty drawer.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Drawn as the 特定业务 line when not null or empty.
     */
    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * Null or empty means no item table; rows are drawn in list order.
     */
    public List<FullDigitalEInvoiceItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<FullDigitalEInvoiceItem> itemList) {
        this.itemList = itemList;
    }
}
