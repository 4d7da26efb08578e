/*
 * Multi-tenant variant: instead of recognizing locally, it posts the file's download address, type
 * and name, together with the business parameters, to the remote recognitionCheck service. The
 * whole returned invoice list is fed to handle() as a single page. The errcode returned here
 * drives the status written by run().
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.url.UrlService;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 多租户部署：文件交给发票助手服务（FpzsServiceOpenApiImpl.recognitionCheck）识别查验，整份结果一次推送到页面
 */
public class RecognitionCheckRemoteTask extends RecognitionCheckParentTask {

    public RecognitionCheckRemoteTask(RequestContext ctx, String source, String pageId, JSONObject businessParam,
            Map<String, Object> customParam, String url, String fileName) {
        super(ctx, source, pageId, businessParam, customParam, url, fileName);
    }

    @Override
    protected JSONObject recognition() {
        JSONObject param = new JSONObject();
        // Business parameters are copied first, so any fileDownUrl, fileType or fileName key in
        // them is replaced by the values set below.
        param.putAll(businessParam);
        param.put("fileDownUrl", UrlService.getAttachmentFullUrl(url));
        param.put("fileType", FileUtils.getFileType(fileName));
        param.put("fileName", fileName);
        Object data = new MultiTenantService().doPost("FpzsServiceOpenApiImpl", "recognitionCheck", param);
        JSONObject result = new JSONObject();
        // A null reply becomes errcode "0001", which run() records as fail with this localized
        // cause.
        if (data == null) {
            result.put("errcode", "0001");
            result.put("description", ResManager.loadKDString("识别查验失败", "RecognitionCheckRemoteTask_0", "imc-rim-common"));
            return result;
        }
        // Data that is not already a JSONArray is serialized and parsed back into one, so handle()
        // always receives an array.
        JSONArray invoices = data instanceof JSONArray ? (JSONArray) data : JSON.parseArray(JSON.toJSONString(data));
        // Reported as page 1 of 1, so isFinished() is true for this single notification.
        handle(new RecognitionListenerResult(url, fileName, 1, 1, invoices));
        result.put("errcode", "0000");
        result.put("data", invoices);
        return result;
    }
}
