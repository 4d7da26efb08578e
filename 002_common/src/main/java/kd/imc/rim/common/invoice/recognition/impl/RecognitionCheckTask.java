/*
 * Local variant: hands the file to RecognitionCheckService with itself as the listener, so each
 * recognized page reaches handle() while recognition() is still running, and the returned result
 * then decides the file status.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.service.RecognitionCheckService;

/**
 * 本地识别查验：识别查验服务每识别完一页即通知本任务
 */
public class RecognitionCheckTask extends RecognitionCheckParentTask {

    public RecognitionCheckTask(RequestContext ctx, String source, String pageId, JSONObject businessParam,
            Map<String, Object> customParam, String url, String fileName) {
        super(ctx, source, pageId, businessParam, customParam, url, fileName);
    }

    @Override
    protected JSONObject recognition() {
        return RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, this, businessParam);
    }
}
