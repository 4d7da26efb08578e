/*
 * Accepts a list of invoice serial numbers, either as a bare JSON array or in the serialNos field
 * of an object, and passes them to FpzsService.deleteInvoice. The result map becomes the ApiResult
 * through RimApiHelper. An empty or missing list is rejected with PARAM_NULL before any deletion.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 接口,删除发票：按发票流水号(serialNos)删除发票池中的发票
 */
public class DeleteInvoiceService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(DeleteInvoiceService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("删除发票接口请求参数：{}", json);
        // JSONObject.parse returns whichever JSON type the text holds, so the instanceof checks
        // below can tell an array from an object.
        Object parsed = JSONObject.parse(json);
        JSONArray serialNos = null;
        // The serial numbers may come as the bare array or under "serialNos".
        if (parsed instanceof JSONArray) {
            serialNos = (JSONArray) parsed;
        } else if (parsed instanceof JSONObject) {
            serialNos = ((JSONObject) parsed).getJSONArray("serialNos");
        }
        // Any other parsed value, such as a string or a number, leaves serialNos null and ends
        // here.
        if (serialNos == null || serialNos.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票流水号不能为空", "DeleteInvoiceService_0", "imc-rim-formplugin", new Object[0]));
        }
        // Each element is converted to a String before the list is handed on.
        List<String> serialList = serialNos.toJavaList(String.class);
        Map<String, Object> result = new FpzsService().deleteInvoice(serialList);
        return RimApiHelper.convertApiResult(result);
    }
}
