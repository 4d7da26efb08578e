package kd.imc.rim.common.multitenant.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * Routes attachment queries either to the shared tenant's open API in multi-tenant mode or to the
 * local AttachQueryService.
 */
public class AttachQueryServiceAdapter {

    /**
     * The attachments of the invoice; null when it has none. In multi-tenant mode they are the
     * shared tenant's attachment rows.
     */
    public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(2);
            // The remote call takes a list, so the single serial number is wrapped, and its entry
            // is read back by that number.
            reqParams.put("serialList", Collections.singletonList(serialNo));
            Object object = service.doPost("VerifyRemoteApiImpl", "queryAttachBySerialNos", reqParams);
            // Round-tripped through JSON text to get a JSONObject whatever type the data arrived
            // as.
            JSONObject attachMap = object == null ? null : JSON.parseObject(JSON.toJSONString(object));
            List<Object> attachs = attachMap == null ? null : attachMap.getJSONArray(serialNo);
            // An empty list becomes null, which is the no-attachments answer the method doc gives.
            return attachs == null || attachs.isEmpty() ? null : new JSONArray(attachs);
        }
        return new AttachQueryService().getAttachsMapByInvoiceSerialNo(serialNo);
    }
}
