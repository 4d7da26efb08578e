package kd.imc.rim.common.ek.model;

/**
 * The class names of the extension services set in the rim_ek settings; empty for the default
 * implementation.
 */
public class EkServiceConfig {

    /** 勾选后扩展 */
    private String afterSelect;

    /** 发票查询扩展 */
    private String invoiceQuery;

    /** 发票保存扩展 */
    private String invoiceSave;

    /**
     * Each getter gives the class name set for that extension. An empty value means the default
     * implementation is used.
     */
    public String getAfterSelect() {
        return afterSelect;
    }

    public void setAfterSelect(String afterSelect) {
        this.afterSelect = afterSelect;
    }

    public String getInvoiceQuery() {
        return invoiceQuery;
    }

    public void setInvoiceQuery(String invoiceQuery) {
        this.invoiceQuery = invoiceQuery;
    }

    public String getInvoiceSave() {
        return invoiceSave;
    }

    public void setInvoiceSave(String invoiceSave) {
        this.invoiceSave = invoiceSave;
    }
}
