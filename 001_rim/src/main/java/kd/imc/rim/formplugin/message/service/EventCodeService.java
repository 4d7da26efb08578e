/*
 * Passes a non-empty JSON parameter object to FpzsMainService.createEventCode and returns the
 * event code it produces as the data of a success result. An absent or empty body fails with
 * PARAM_NULL.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 接口,获取事件码：缓存发票助手的打开参数，返回打开发票助手所用的事件码
 */
public class EventCodeService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(EventCodeService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("获取事件码接口请求参数：{}", json);
        JSONObject param = JSONObject.parseObject(json);
        if (param == null || param.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The whole request object is handed on unchanged, so this class places no rule on its
        // fields.
        String eventCode = FpzsMainService.createEventCode(param);
        ApiResult result = successResult();
        result.setData(eventCode);
        return result;
    }
}
