package kd.imc.rim.common.multitenant.model;

import java.io.Serializable;

/**
 * A call of the invoice assistant's open API from another tenant: the method to run, its
 * parameter (an object or a list), and the organisation and user it runs for (0 when the call
 * names none).
 */
public class FpzsServiceOpenApiRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reqMethod;

    private Object reqParam;

    /**
     * Boxed, so it is null when the body lacks the field; MultiTenantService.doPost sends 0 when
     * it names no organisation or user.
     */
    private Long reqOrgId;

    private Long reqUserId;

    public String getReqMethod() {
        return reqMethod;
    }

    public void setReqMethod(String reqMethod) {
        this.reqMethod = reqMethod;
    }

    /**
     * An object or a list; getJSONObject and getJSONArray of FpzsOpenApiService read it either
     * way.
     */
    public Object getReqParam() {
        return reqParam;
    }

    public void setReqParam(Object reqParam) {
        this.reqParam = reqParam;
    }

    public Long getReqOrgId() {
        return reqOrgId;
    }

    public void setReqOrgId(Long reqOrgId) {
        this.reqOrgId = reqOrgId;
    }

    public Long getReqUserId() {
        return reqUserId;
    }

    public void setReqUserId(Long reqUserId) {
        this.reqUserId = reqUserId;
    }
}
