/*
 * Dispatches a statistic-table request by operateType: "2" queries, "1" creates and "0" cancels,
 * each through the DeductService for the tax number and org. After a successful call it keeps
 * local state in step. Query and create store the returned createTjbbStatus in the
 * statistics-status cache. A synchronous cancel updates deductions and marks the cache UN_CREATE.
 * Create and cancel also write a select log. A missing or unknown operateType returns a failed
 * ApiResult instead of throwing.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class DktjbbService extends AbstractFpdkService {
    /**
     * These are the operateType codes the caller may send; any other value gets the "0,1,2"
     * parameter error.
     */
    private static final String OPERATE_QUERY = "2";
    private static final String OPERATE_CREATE = "1";
    private static final String OPERATE_CANCEL = "0";

    public DktjbbService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        String asyncFlag = reqObject.getString("asyncFlag");
        String operateType = reqObject.getString("operateType");
        // 参数校验
        if (StringUtils.isEmpty(operateType)) {
            return ApiResult.fail(ResManager.loadKDString("参数有误，operateType不能为空", "DktjbbService_0", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }
        // 查询统计表不校验asyncFlag
        if (!OPERATE_QUERY.equals(operateType)) {
            // asyncFlag is checked only when the request is not a query. An unknown operateType
            // therefore also passes through this check before it reaches its own error branch.
            checkValue(asyncFlag, "asyncFlag");
        }
        // operateFlag marks the two state-changing operations, so that only create and cancel are
        // logged below.
        boolean operateFlag = false;
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject returnResult;
        if (OPERATE_QUERY.equals(operateType)) {// 查询统计表
            returnResult = deductService.getStatisticTable(reqObject);
        } else if (OPERATE_CREATE.equals(operateType)) {// 生成统计表
            operateFlag = true;
            returnResult = deductService.createStatisticTable(reqObject);
        } else if (OPERATE_CANCEL.equals(operateType)) {// 作废统计表
            operateFlag = true;
            returnResult = deductService.cancelStatisticTable(reqObject);
            // Cleanup happens right away only in synchronous mode, meaning asyncFlag is not "1".
            // With asyncFlag "1", this path leaves deductions and the cache untouched.
            if (!"1".equals(asyncFlag) && ResultContant.isSuccess(returnResult)) {
                DeductStatisticsService.updateDeduction(taxNo, "1");
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("参数有误，operateType的可选值为0,1,2", "DktjbbService_1", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }
        // 统计表查询、生成 更新状态
        if ((OPERATE_QUERY.equals(operateType) || OPERATE_CREATE.equals(operateType)) && ResultContant.isSuccess(returnResult)) {
            String tjbbStatus = getFiledKey(returnResult, "createTjbbStatus");
            // A blank createTjbbStatus leaves the cached status as it was.
            if (StringUtils.isNotBlank(tjbbStatus)) {
                DeductionUtils.setStatisticsStatusCahche(taxNo, tjbbStatus);
            }
        }
        // 生成、作废统计表记录日志
        if (operateFlag && ResultContant.isSuccess(returnResult)) {
            String taskNo = getTaskNo(returnResult);
            String batchNo = getBatchNo(returnResult, taxNo);
            String tjbbStatus = getTjbbStatus(returnResult);
            // The log operation code is "7" for create and "-7" for cancel. The handle status is
            // derived from asyncFlag, and the current tax period comes from
            // DeductionConstant.getSkssq.
            DeductStatisticsService.inserSelectLogSync(taskNo, batchNo, taxNo, reqObject.getLong("orgId"),
                    OPERATE_CREATE.equals(operateType) ? "7" : "-7", DeductionConstant.getSkssq(taxNo), getHandleStatus(asyncFlag), asyncFlag, returnResult, "3", tjbbStatus);
        }
        return RimApiHelper.convertApiResult(returnResult);
    }
}
