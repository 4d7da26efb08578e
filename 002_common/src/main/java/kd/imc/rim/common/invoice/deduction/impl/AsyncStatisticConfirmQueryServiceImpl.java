/*
 * Resolves a pending "confirm statistic table" task (operate type 8) stored in a select-log
 * record. getResult picks a deduction service from the log's tax number and org, then either polls
 * the asynchronous confirm job by batch number or runs the confirmation directly. On success it
 * sets the tax number's statistics-status cache to CONFIRMED. The response then goes to the base
 * class's async or non-async result handler.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class AsyncStatisticConfirmQueryServiceImpl extends AsyncDeductQueryService {

    /**
     * Rejects any operate type other than "8" with a PARAM_ERROR MsgException, so getResult only
     * ever sees confirm tasks.
     */
    @Override
    public void checkOperateType(String operateType) {
        //未查询到确认统计表相关任务，请确认请求任务号或接口类型是否正确
        if (!"8".equals(operateType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("未查询到确认统计表相关任务，请确认请求任务号或接口类型是否正确",
                            "AsyncStatisticConfirmQueryServiceImpl_0", "imc-rim-common"));
        }
    }

    @Override
    public JSONObject getResult(DynamicObject selectLog) {
        String taxNo = selectLog.getString("tax_no");
        String batchNo = selectLog.getString("batch_no");
        // The deduction channel type comes from the tax number alone, and it decides both which
        // service is built and whether the request is asynchronous.
        String dkType = DeductionConstant.getDkType(taxNo);
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // The confirm call's password is taken from the log's result_json column, not from a
        // dedicated field.
        param.put("password", selectLog.getString("result_json"));
        if (DeductionConstant.isAsyncRequest(dkType)) {
            param.put("batchNo", batchNo);
            JSONObject result = deductService.queryConfirmStatisticTable(param);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                // A finished job sets the cache to CONFIRMED. The test is "not the string false",
                // so a missing or null isFinish also counts as finished. Only an explicit "false"
                // leaves the cache unchanged.
                if (!"false".equals(data.getString("isFinish"))) {
                    DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CONFIRMED.getCode());
                }
            }
            // The failed and unfinished outcomes also reach the handler, so the handler receives
            // every response, not only successes.
            return this.handleAsyncRequest(selectLog, result, "2");
        } else {
            // Synchronous channels run the confirmation itself here, and its success is final, so
            // the cache is set without any finish check.
            JSONObject result = deductService.confirmStatisticTable(param);
            if (ResultContant.isSuccess(result)) {
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CONFIRMED.getCode());
            }
            return this.handleNotAsyncRequest(selectLog, result, "2");
        }
    }

}
