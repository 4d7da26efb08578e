/*
 * Confirms the statistic table through the DeductService for the tax number and org, with
 * asyncFlag required via checkValue. On success in synchronous mode (asyncFlag not "1"), it
 * updates deductions and sets the statistics-status cache to CONFIRMED at once. Every successful
 * call writes a select log with operation code "8", which includes the request's password field.
 * The reply is converted together with a label for the result message.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class GxConfirmService extends AbstractFpdkService {

    public GxConfirmService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        String asyncFlag = reqObject.getString("asyncFlag");
        checkValue(asyncFlag, "asyncFlag");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject returnJson = deductService.confirmStatisticTable(reqObject);
        // A failed confirm writes no log and changes no local state. Its error is returned only
        // through the converted result.
        if (ResultContant.isSuccess(returnJson)) {
            //非异步模式下，同步修改单据
            if (!"1".equals(asyncFlag)) {
                DeductStatisticsService.updateDeduction(taxNo, "2");
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CONFIRMED.getCode());
            }
            String taskNo = getTaskNo(returnJson);
            String batchNo = getBatchNo(returnJson, taxNo);
            DeductStatisticsService.inserSelectLogSync(taskNo, batchNo, taxNo, reqObject.getLong("orgId"),
                    "8", DeductionConstant.getSkssq(taxNo), getHandleStatus(asyncFlag), asyncFlag, returnJson, "3",
                    reqObject.getString("password"), "05");
        }
        return RimApiHelper.convertApiResult(returnJson, ResManager.loadKDString("确认统计表", "GxConfirmService_0", "imc-rim-formplugin", new Object[0]));
    }
}
