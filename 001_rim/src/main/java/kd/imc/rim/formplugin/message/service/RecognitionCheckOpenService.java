/*
 * Passes a non-empty JSON request to FpzsService.recognitionCheck once it carries an orgId, and
 * converts the returned map with RimApiHelper. An interruption during the check restores the
 * thread's interrupt flag and is rethrown as a FAIL MsgException.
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
 * 接口,识别查验：按文件地址(fileDownUrl)识别发票并查验，查验结果保存到发票池
 */
public class RecognitionCheckOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(RecognitionCheckOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("识别查验接口请求参数：{}", json);
        JSONObject param = JSONObject.parseObject(json);
        if (param == null || param.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The invoice owner org comes from orgId when given, else from orgNumber (falling back to
        // the current org).
        Long orgId = param.getLong("orgId");
        // An orgId of 0 counts as missing, so {orgId: 0, orgNumber: "A"} gets the id resolved for
        // A in its place.
        if (orgId == null || orgId == 0L) {
            param.put("orgId", getOrgIdByNumber(param.getString("orgNumber")));
        }
        Map<String, Object> result;
        try {
            result = new FpzsService().recognitionCheck(param);
        } catch (InterruptedException e) {
            // Setting the interrupt flag again lets callers further up still see that the thread
            // was interrupted, since the exception itself is converted.
            Thread.currentThread().interrupt();
            throw new MsgException(e, ErrorType.FAIL.getCode(), ErrorType.FAIL.getName());
        }
        return RimApiHelper.convertApiResult(result);
    }
}
