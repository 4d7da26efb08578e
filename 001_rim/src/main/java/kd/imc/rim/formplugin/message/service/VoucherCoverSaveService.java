/*
 * Saves the link between a voucher and its cover image. The request is logged as JSON and rejected
 * with a parameter-null error when it parses to nothing or to an empty object. Otherwise the whole
 * object is handed to FpzsService, and RimApiHelper turns the map it returns into the API result.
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
 * 接口,保存凭证封面：保存凭证与封面(影像)的关系
 */
public class VoucherCoverSaveService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(VoucherCoverSaveService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("保存凭证封面接口请求参数：{}", json);
        JSONObject param = JSONObject.parseObject(json);
        // An empty object {} is rejected in the same way as a missing body.
        if (param == null || param.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        Map<String, Object> result = new FpzsService().saveVoucherCover(param);
        return RimApiHelper.convertApiResult(result);
    }
}
