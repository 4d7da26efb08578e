/*
 * Queries the tax side's bookkeeping result for a submitted batch. The operation type must be
 * commit or update, and it is rewritten in the request to the tax-side code. The channel service
 * for the tax number's deduction type then runs the query. A channel without bookkeeping support
 * gives a parameter error.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 报文发票入账结果查询：按入账提交返回的批次号(batchNo)和操作类型(提交/调整)查询税局入账处理结果
 */
public class RecordedQueryService extends AbstractFpdkService {

    public RecordedQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        String operateType = reqObject.getString("operateType");
        checkValue(operateType, "operateType", new String[]{"recorded_commit", "recorded_update"});
        // The tax side tells an update query by type "06"; anything else queries the submit.
        reqObject.put("operateType", "recorded_update".equals(operateType) ? "06" : "05");
        // The request is passed on with its rewritten operateType, so the caller's JSONObject is
        // changed by this call.
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(DeductionConstant.getDkType(taxNo));
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "RecordedQueryService_1", "imc-rim-formplugin", new Object[0]),
                    ErrorType.PARAM_ERROR.getCode());
        }
        JSONObject result = deductService.queryRecordedCommitResult(reqObject);
        return RimApiHelper.convertApiResult(result, ResManager.loadKDString("查询入账结果", "RecordedQueryService_0", "imc-rim-formplugin", new Object[0]));
    }
}
