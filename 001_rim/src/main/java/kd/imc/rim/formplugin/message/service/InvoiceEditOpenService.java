/*
 * Checks that the request serializes to a non-empty JSON object, hands it unchanged to
 * FpzsService.editInvoice, and returns the result map converted by RimApiHelper.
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
 * 接口,发票编辑：按发票流水号修改发票信息(目前只支持海外发票)
 */
public class InvoiceEditOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(InvoiceEditOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("发票编辑接口请求参数：{}", json);
        JSONObject param = JSONObject.parseObject(json);
        // An empty object {} is rejected just like a missing body.
        if (param == null || param.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // Field validation, and which invoices can be edited, are decided inside editInvoice, not
        // here.
        Map<String, Object> result = new FpzsService().editInvoice(param);
        return RimApiHelper.convertApiResult(result);
    }
}
