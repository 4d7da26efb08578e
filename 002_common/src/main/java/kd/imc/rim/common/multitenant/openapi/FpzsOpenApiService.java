package kd.imc.rim.common.multitenant.openapi;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.utils.StringUtils;

/**
 * The invoice assistant's open API as the shared tenant offers it to the other tenants of a
 * multi-tenant deployment (MultiTenantService.doPost calls it): each service runs the request's
 * method on the request's parameter. The helpers read the parameter, which arrives as JSON text or
 * as an already parsed object or list.
 */
public abstract class FpzsOpenApiService {

    /**
     * Runs the request's method on the request's parameter and returns the outcome to the calling
     * tenant.
     */
    public abstract ApiResult doBusiness(FpzsServiceOpenApiRequest request);

    /**
     * The parameter as a JSON object; an empty object when it is missing.
     */
    protected JSONObject getJSONObject(Object reqParam) {
        if (reqParam == null) {
            return new JSONObject();
        }
        // An already parsed object is returned as is, not copied, so changes to it also change the
        // request's parameter.
        if (reqParam instanceof JSONObject) {
            return (JSONObject) reqParam;
        }
        if (reqParam instanceof Map) {
            return new JSONObject((Map<String, Object>) reqParam);
        }
        // Any other value, such as a bean, is written to JSON text and parsed again; blank text
        // gives an empty object.
        String text = reqParam instanceof String ? (String) reqParam : JSON.toJSONString(reqParam);
        return StringUtils.isBlank(text) ? new JSONObject() : JSON.parseObject(text);
    }

    /**
     * The parameter as a JSON array; an empty array when it is missing.
     */
    protected JSONArray getJSONArray(Object reqParam) {
        if (reqParam == null) {
            return new JSONArray();
        }
        if (reqParam instanceof JSONArray) {
            return (JSONArray) reqParam;
        }
        if (reqParam instanceof List) {
            return new JSONArray((List<Object>) reqParam);
        }
        // The same round trip as for objects; blank text gives an empty array.
        String text = reqParam instanceof String ? (String) reqParam : JSON.toJSONString(reqParam);
        return StringUtils.isBlank(text) ? new JSONArray() : JSON.parseArray(text);
    }

    /**
     * The calling tenant names the organisation by number (orgNumber); its id in this tenant is put
     * under the key. A number not found leaves the parameter as it is.
     */
    protected void setOrgId(JSONObject param, String orgIdKey) {
        if (param == null) {
            return;
        }
        String orgNumber = param.getString("orgNumber");
        if (StringUtils.isBlank(orgNumber)) {
            return;
        }
        // Looks up the organisation number in bos_org; the id goes under orgIdKey as a Long,
        // replacing any value there, and orgNumber stays in the parameter.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
            new QFilter[] {new QFilter("number", "=", orgNumber)});
        if (org != null) {
            param.put(orgIdKey, org.getLong("id"));
        }
    }
}
