/*
 * Looks up the outcome of an asynchronous deduction task by its task number. The message type
 * stored by the constructor picks the query implementation through getAsyncDeductQueryService. A
 * missing task number, or a type with no implementation, ends with a parameter error; otherwise
 * the implementation's JSON result is converted into the API result.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 报文异步结果查询：按任务号(taskNo)查询勾选、统计表生成/确认、一键导出、预勾选确认的处理结果，
 * 查询实现按报文类型选择
 */
public class FpdkAsyncDeductQueryService extends AbstractFpdkService {

    public FpdkAsyncDeductQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        if (StringUtils.isEmpty(reqObject.getString("taskNo"))) {
            return ApiResult.fail(ResManager.loadKDString("任务号不能为空", "FpdkAsyncDeductQueryService_0", "imc-rim-formplugin", new Object[0]),
                    ErrorType.PARAM_ERROR.getCode());
        }
        AsyncDeductQueryService queryService = getAsyncDeductQueryService(type);
        // A type with no asynchronous query gives null here and is reported as a parameter error
        // rather than an exception.
        if (queryService == null) {
            return ApiResult.fail(ErrorType.PARAM_ERROR.getName(), ErrorType.PARAM_ERROR.getCode());
        }
        JSONObject result = queryService.queryAsyncResult(reqObject);
        return RimApiHelper.convertApiResult(result);
    }
}
