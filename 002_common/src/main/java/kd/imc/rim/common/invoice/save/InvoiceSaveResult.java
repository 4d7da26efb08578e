/*
 * Carries the result of saving one invoice back to the caller: serial numbers, tenant, the stored
 * record's identifiers, the invoice JSON and its entity and type, a few flags and one open extra
 * slot. It holds no logic of its own, and each field is written and read only through its plain
 * getter and setter, so what a value means depends on the code that fills it.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

public class InvoiceSaveResult {

    private String serialNo;

    private String awsSerialNo;

    private String tenantNo;

    private String invoiceInfo;

    // 保存时是否是新增发票
    private Boolean newFlag;

    /**
     * The three identifiers are typed as Object, so they take whatever id type the saving code
     * supplies, and readers must cast on use.
     */
    private Object mainId;

    private Object invoiceId;

    private Object unCheckId;

    private String invoiceEntity;

    private Long invoiceType;

    private JSONObject invoiceJson;

    /**
     * This flag starts as FALSE, while newFlag starts as null, so unboxing getReturnDBFlag meets
     * null only if null is set on purpose.
     */
    private Boolean returnDBFlag = Boolean.FALSE;

    private String invoiceUniqueKey;

    private String saveMethod;
    // 额外可能要处理的数据
    private Object extObject;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(String invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    /**
     * Returns null until setNewFlag is called, because newFlag has no initial value; unboxing the
     * result to boolean before then throws NullPointerException.
     */
    public Boolean getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(Boolean newFlag) {
        this.newFlag = newFlag;
    }

    public Object getMainId() {
        return mainId;
    }

    public void setMainId(Object mainId) {
        this.mainId = mainId;
    }

    public Object getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Object invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Object getUnCheckId() {
        return unCheckId;
    }

    public void setUnCheckId(Object unCheckId) {
        this.unCheckId = unCheckId;
    }

    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }

    public String getInvoiceEntity() {
        return invoiceEntity;
    }

    public void setInvoiceEntity(String invoiceEntity) {
        this.invoiceEntity = invoiceEntity;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getAwsSerialNo() {
        return awsSerialNo;
    }

    public void setAwsSerialNo(String awsSerialNo) {
        this.awsSerialNo = awsSerialNo;
    }

    public Boolean getReturnDBFlag() {
        return returnDBFlag;
    }

    public void setReturnDBFlag(Boolean returnDBFlag) {
        this.returnDBFlag = returnDBFlag;
    }

    public String getInvoiceUniqueKey() {
        return invoiceUniqueKey;
    }

    public void setInvoiceUniqueKey(String invoiceUniqueKey) {
        this.invoiceUniqueKey = invoiceUniqueKey;
    }

    public String getSaveMethod() {
        return saveMethod;
    }

    public void setSaveMethod(String saveMethod) {
        this.saveMethod = saveMethod;
    }

    public Object getExtObject() {
        return extObject;
    }

    public void setExtObject(Object extObject) {
        this.extObject = extObject;
    }
}
