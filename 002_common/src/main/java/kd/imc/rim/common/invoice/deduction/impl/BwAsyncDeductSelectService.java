/*
 * Answers a Baiwang selection-result poll by sending the caller's parameters to
 * BwDeductService.gxInvoicesQuery, after turning small-scale taxpayers away with their own error;
 * only this selection step of the parent class is replaced.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 百望异步勾选结果查询：按任务号(批次号)查询，结果(success/fail/handling)与乐企相同的方式更新台账和发票
 */
public class BwAsyncDeductSelectService extends LqAsyncDeductSelectService {

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        if (TenantUtils.isSmallScaleTaxpayer(param.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        DeductService deductService = new BwDeductService(orgId);
        return deductService.gxInvoicesQuery(param);
    }
}
