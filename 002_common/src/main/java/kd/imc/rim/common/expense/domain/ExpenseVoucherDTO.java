/*
 * Holds one voucher reference of an expense bill: its id, number, three date-like values and a
 * source. All are strings, set and read without parsing.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 凭证信息
 *
 */
public class ExpenseVoucherDTO {

    private String vouchId;

    private String vouchNo;

    /**
     * Times and dates stay as plain strings, so no format is enforced and any ordering between
     * them would be textual.
     */
    private String accountTime;

    private String businessDate;

    private String accountDate;

    private String resource;

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getVouchNo() {
        return vouchNo;
    }

    public void setVouchNo(String vouchNo) {
        this.vouchNo = vouchNo;
    }

    public String getAccountTime() {
        return accountTime;
    }

    public void setAccountTime(String accountTime) {
        this.accountTime = accountTime;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
