/*
 * Routes three invoice lookups either to a remote open API or to a local FpzsViewInvoiceService,
 * choosing by MultiTenantService.isMultiTenant(). Each method builds a new MultiTenantService per
 * call, so no state is kept between calls. In multi-tenant mode it packs its arguments into a map
 * and posts them to "FpzsViewInvoiceServiceOpenApiImpl" under its own method name, then converts
 * the returned Object to the local return type.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.fpzs.FpzsViewInvoiceService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class FpzsViewInvoiceServiceAdapter {

    /**
     * 根据文件下载地址判断关联发票是否存在
     */
    public boolean existInvoiceUrl(String ofdUrl,String pdfUrl) {
        MultiTenantService service = new MultiTenantService();
        if(service.isMultiTenant()){
            Map<String, Object> reqParams = new HashMap<>(8);
            reqParams.put("ofdUrl", ofdUrl);
            reqParams.put("pdfUrl", pdfUrl);
            // The map keys "ofdUrl" and "pdfUrl" are what the remote method receives, so renaming
            // them changes the request.
            Object object = service.doPost("FpzsViewInvoiceServiceOpenApiImpl", "existInvoiceUrl", reqParams);
            // The remote reply arrives as a plain Object and is cast to Boolean, then unboxed to
            // the primitive return type.
            return (Boolean) object;

        }else{
            return new FpzsViewInvoiceService().existInvoiceUrl(ofdUrl,pdfUrl);
        }
    }

    /**
     * 根据文件下载地址获取同一发票下载地址数量
     */
    public int getInvoiceUrlCount(String ofdUrl,String pdfUrl){
        MultiTenantService service = new MultiTenantService();
        if(service.isMultiTenant()){
            Map<String, Object> reqParams = new HashMap<>(8);
            reqParams.put("ofdUrl", ofdUrl);
            reqParams.put("pdfUrl", pdfUrl);
            Object object = service.doPost("FpzsViewInvoiceServiceOpenApiImpl", "getInvoiceUrlCount", reqParams);
            // The count comes back as an Object and is cast to Integer before unboxing to int.
            return (Integer) object;
        }else{
            return new FpzsViewInvoiceService().getInvoiceUrlCount(ofdUrl,pdfUrl);
        }
    }

    /**
     * 根据给定的发票类型和发票流水号以及指定的属性名称查询DynamicObject对象
     *
     * @param invoiceTypeEntityName 发票类型实体名称
     * @param invoiceSerialNo       发票流水号
     * @param selectProperties      需要查询的发票实体属性名称
     */
    public DynamicObject getInvoiceDynamicObject(String invoiceTypeEntityName, Object invoiceSerialNo, String selectProperties){

        MultiTenantService service = new MultiTenantService();
        if(service.isMultiTenant()){
            // The remote keys are "entity" and "serialNo", which differ from the Java parameter
            // names.
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("entity", invoiceTypeEntityName);
            reqParams.put("serialNo", invoiceSerialNo);
            reqParams.put("selectProperties",selectProperties);
            Object object = service.doPost("FpzsViewInvoiceServiceOpenApiImpl", "getInvoiceDynamicObject", reqParams);
            // The remote reply is a String, so it is turned back into a DynamicObject of the same
            // entity type that was sent in the request.
            return DynamicObjectUtil.stringToDynamicObject((String)object,invoiceTypeEntityName);
        }else{
            return new FpzsViewInvoiceService().getInvoiceDynamicObject(invoiceTypeEntityName, invoiceSerialNo, selectProperties);
        }
    }

}
