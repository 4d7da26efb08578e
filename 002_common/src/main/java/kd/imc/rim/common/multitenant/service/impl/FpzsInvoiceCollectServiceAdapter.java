/*
 * Forwards invoice collection calls to one of two back ends: lookups by serial number or by type,
 * code and number, air ticket queries, modify-history saving, image creation and file retrieval.
 * Each method builds a new MultiTenantService. When isMultiTenant() is true, it packs its
 * arguments under their own names into a map and posts it to the
 * FpzsInvoiceCollectServiceOpenApiImpl method of the same name. Otherwise it calls the matching
 * FpzsInvoiceCollectService method with the same arguments. No state is kept between calls.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.invoice.fpzs.FpzsInvoiceCollectService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * Holds no fields, so a new instance can be created wherever it is needed.
 */
public class FpzsInvoiceCollectServiceAdapter {

    /**
     * 根据流水号查询发票
     */
    public Map<String, Map<String, Object>> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("serialNo", serialNo);
            // The remote reply is cast unchecked to the nested map type, so its shape must match
            // what the local service returns; the entries are not checked until callers read them.
            Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "queryInvoiceDynamicObjectBySerialNo", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().queryInvoiceDynamicObjectBySerialNo(serialNo);
    }

    /**
     * 判断发票附件是否存在费控单关联关系
     */
    public boolean exsitAttachExpenseRelation(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("serialNo", serialNo);
            // The reply is unboxed on return, so the remote method must answer with a non-null
            // Boolean.
            Boolean result = (Boolean) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "exsitAttachExpenseRelation", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().exsitAttachExpenseRelation(serialNo);
    }

    /**
     * 根据流水号加载主发票
     */
    public Map<String, Object> loadMainInvoice(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("serialNo", serialNo);
            Map<String, Object> result = (Map<String, Object>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "loadMainInvoice", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().loadMainInvoice(serialNo);
    }

    /**
     * 根据发票类型、代码、号码查询主发票
     */
    public Map<String, Object> queryMainInvoice(Long invoiceType, String invoiceCode, String invoiceNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            // invoiceType is sent as a Long while code and number stay strings, matching the local
            // method's signature.
            reqParams.put("invoiceType", invoiceType);
            reqParams.put("invoiceCode", invoiceCode);
            reqParams.put("invoiceNo", invoiceNo);
            Map<String, Object> result = (Map<String, Object>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "queryMainInvoice", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().queryMainInvoice(invoiceType, invoiceCode, invoiceNo);
    }

    /**
     * 查询机票
     */
    public Map<String, Object> queryAirInvoice(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("serialNo", serialNo);
            Map<String, Object> result = (Map<String, Object>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "queryAirInvoice", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().queryAirInvoice(serialNo);
    }

    /**
     * 查询机票电子客票
     */
    public Map<String, Object> queryAirEleInvoice(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("serialNo", serialNo);
            Map<String, Object> result = (Map<String, Object>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "queryAirEleInvoice", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().queryAirEleInvoice(serialNo);
    }

    /**
     * 保存发票修改历史
     */
    public void insertModifyHisInfo(JSONObject beforeInvoiceInfo, JSONObject afterInvoiceInfo, String finalSerialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("beforeInvoiceInfo", beforeInvoiceInfo);
            reqParams.put("afterInvoiceInfo", afterInvoiceInfo);
            reqParams.put("finalSerialNo", finalSerialNo);
            // The remote reply is ignored, and the return keeps the local service from also
            // writing the same history.
            service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "insertModifyHisInfo", reqParams);
            return;
        }
        new FpzsInvoiceCollectService().insertModifyHisInfo(beforeInvoiceInfo, afterInvoiceInfo, finalSerialNo);
    }


    /**
     * 根据发票生成图片
     */
    public JSONObject createImage(String invoice) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("invoice", invoice);
            // invoice is passed as a single string in both modes; the remote reply must already be
            // a JSONObject for the cast to succeed.
            JSONObject result = (JSONObject) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "createImage", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().createImage(invoice);
    }

    /**
     * 根据流水号获取文件
     */
    public JSONObject getFileBySerial(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>();
            reqParams.put("serialNo", serialNo);
            // A null serialNo is still put into the map and sent as is, here and in every other
            // remote call in this class.
            JSONObject result = (JSONObject) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "getFileBySerial", reqParams);
            return result;
        }
        return new FpzsInvoiceCollectService().getFileBySerial(serialNo);
    }
}
