/*
 * Looks up invoices by serial number along one of two FpzsService paths chosen by verifyFlag. With
 * verifyFlag "1" the request is rebuilt into a parameter map, with the organisation number
 * resolved to an id, and sent to queryVerify. Any other value, including no value, calls query
 * with the serial list, resource and orgType. Both results pass through RimApiHelper.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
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
 * 接口,发票查询：按发票流水号查询发票信息，verifyFlag为1时同时做合规性校验
 */
public class InvoiceQueryService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(InvoiceQueryService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("发票查询接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONArray serialNos = jsonObj == null ? null : jsonObj.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票流水号不能为空", "InvoiceQueryService_0", "imc-rim-formplugin", new Object[0]));
        }
        List<String> serialList = serialNos.toJavaList(String.class);
        FpzsService service = new FpzsService();
        Map<String, Object> queryResult;
        // Only the text "1" selects verification; getString turns a numeric 1 into "1", so that
        // matches too, while "true" does not.
        if ("1".equals(jsonObj.getString("verifyFlag"))) {
            Map<String, Object> param = new HashMap<>(8);
            param.put("serialNos", serialList);
            param.put("orgId", getOrgIdByNumber(jsonObj.getString("orgNumber")));
            param.put("billType", jsonObj.getString("billType"));
            param.put("billId", jsonObj.getString("billId"));
            param.put("salerInfo", jsonObj.getJSONArray("salerInfo"));
            Object companyInfo = jsonObj.get("companyInfo");
            // companyInfo is added only when it parsed to a list, that is a JSON array; an object
            // or a string there is dropped without error.
            if (companyInfo instanceof List) {
                param.put("companyInfo", jsonObj.getJSONArray("companyInfo"));
            }
            queryResult = service.queryVerify(param);
        } else {
            queryResult = service.query(serialList, jsonObj.getString("resource"), jsonObj.getString("orgType"));
        }
        return RimApiHelper.convertApiResult(queryResult);
    }
}
