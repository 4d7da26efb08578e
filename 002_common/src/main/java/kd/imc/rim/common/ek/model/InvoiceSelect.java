package kd.imc.rim.common.ek.model;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * What the select extension is told: the serial numbers of the invoices handled and the outcome
 * ("1" selected, "0" cancelled).
 */
@SdkDeprecated
public class InvoiceSelect {

    /** 发票流水号 */
    private List<String> serialList;

    /** 1：勾选（处理）成功；0：取消成功 */
    private String status;

    public List<String> getSerialList() {
        return serialList;
    }

    public void setSerialList(List<String> serialList) {
        this.serialList = serialList;
    }

    public String getStatus() {
        return status;
    }

    /**
     * "1" after a select succeeded, "0" after a cancel succeeded. The serial list holds the
     * invoices handled.
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
