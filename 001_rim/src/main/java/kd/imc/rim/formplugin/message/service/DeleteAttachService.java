/*
 * Forwards an attachment deletion request to FpzsService.deleteAttach once the JSON body is known
 * to be present and non-empty, then turns the returned result map into an ApiResult through
 * RimApiHelper.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 接口,删除附件：删除单据(billId)关联的附件(attachIds)
 */
public class DeleteAttachService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(DeleteAttachService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("删除附件接口请求参数：{}", json);
        JSONObject param = JSONObject.parseObject(json);
        // Only presence is checked here; which keys the request must carry is left to
        // deleteAttach.
        if (param == null || param.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        Map<String, Object> result = new FpzsService().deleteAttach(param);
        return RimApiHelper.convertApiResult(result);
    }
}
