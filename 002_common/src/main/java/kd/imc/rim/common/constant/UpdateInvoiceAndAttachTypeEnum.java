/*
 * Names how invoices and attachments are updated, each with a code and a multilingual label. Two
 * static checks tell whether a code is an invoice or an attachment update type.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum UpdateInvoiceAndAttachTypeEnum {
    /**全量覆盖发票**/
    INVOICE_UPDATE_TYPE_COVER("01", new MultiLangEnumBridge("全量覆盖发票", "UpdateInvoiceAndAttachTypeEnum_0", "imc-rim-common")),
    /**保存不变发票**/
    INVOICE_UPDATE_TYPE_UNCHANGED("04", new MultiLangEnumBridge("保存不变", "UpdateInvoiceAndAttachTypeEnum_1", "imc-rim-common")),
    /**全量覆盖附件**/
    ATTACHMENT_UPDATE_TYPE_COVER("01", new MultiLangEnumBridge("全量覆盖附件", "UpdateInvoiceAndAttachTypeEnum_2", "imc-rim-common")),
    /**保存不变附件**/
    ATTACHMENT_UPDATE_TYPE_UNCHANGED("04", new MultiLangEnumBridge("保存不变", "UpdateInvoiceAndAttachTypeEnum_1", "imc-rim-common")),
    /**
     * Invoice and attachment constants share the codes "01" and "04". Both checks therefore accept
     * the same inputs, and a code alone cannot tell which constant it came from.
     */
    ;
    private String code;
    private MultiLangEnumBridge bridge;

    UpdateInvoiceAndAttachTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Changes the code on the shared constant itself, which the two checks below read.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Returns false for null and for any code other than the current codes of the two invoice
     * constants.
     */
    public static boolean isUpdateInvoiceType(String type){
        return INVOICE_UPDATE_TYPE_COVER.code.equals(type) || INVOICE_UPDATE_TYPE_UNCHANGED.code.equals(type);
    }

    public static boolean isUpdateAttachType(String type){
        return ATTACHMENT_UPDATE_TYPE_COVER.code.equals(type) || ATTACHMENT_UPDATE_TYPE_UNCHANGED.code.equals(type);
    }
}
