/*
 * Resolves a pending task that either creates (operate type "7") or cancels (operate type "-7") a
 * statistic table, as recorded in a select-log record. getResult builds a request from the log's
 * tax number and stored statistics status, then picks a path. Asynchronous channels either poll
 * the job or take a special route for cancelling an already-confirmed table. Synchronous channels
 * call create or cancel directly. Each success updates the statistics-status cache for the tax
 * number before the base class's handler turns the response into the result.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

public class AsyncStatisticCreateQueryServiceImpl extends AsyncDeductQueryService {

    /**
     * Only "7" and "-7" pass. Any other value throws PARAM_ERROR.
     */
    @Override
    public void checkOperateType(String operateType) {
        // 未查询到生成统计表或者撤销统计表相关任务，请确认请求任务号或接口类型是否正确
        if (!"7".equals(operateType) && !"-7".equals(operateType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("未查询到生成统计表或者撤销统计表相关任务，请确认请求任务号或接口类型是否正确",
                            "AsyncStatisticCreateQueryServiceImpl_0", "imc-rim-common"));
        }
    }

    @Override
    public JSONObject getResult(DynamicObject selectLog) {
        String operateType = selectLog.getString("operate_type");
        String taxNo = selectLog.getString("tax_no");
        String batchNo = selectLog.getString("batch_no");
        String dkType = DeductionConstant.getDkType(taxNo);
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        // statisticsStatus starts as the value recorded in the log. The confirmed-cancel route may
        // replace it, both in the request and in the log.
        String statisticsStatus = selectLog.getString("statistics_status");

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("tjbbStatus", statisticsStatus);

        // tjbz is "1" for create and "0" for cancel. dklb stays null for create and is "2" only
        // for cancel, and it is passed through to the result handlers.
        String tjbz;
        String dklb = null;
        if ("7".equals(operateType)) {
            tjbz = "1";
        } else {
            tjbz = "0";
            // 撤销，使用认证标志
            dklb = "2";
        }
        if (DeductionConstant.isAsyncRequest(dkType)) {
            param.put("batchNo", batchNo);
            param.put("tjbz", tjbz);
            JSONObject result;
            // 撤销已确认的统计表时，先查询确认统计表，再按税期状态判断统计表状态
            if ("5".equals(dkType) && "0".equals(tjbz) && StatisticsStatusEnum.CONFIRMED.getCode().equals(statisticsStatus)) {
                result = deductService.queryConfirmStatisticTable(param);
                if (ResultContant.isSuccess(result)) {
                    // The tax-period query runs only after the confirm query succeeds. Its data
                    // decides which status the table really has.
                    JSONObject taxperiod = deductService.queryTaxperiod(taxNo);
                    if (ResultContant.isSuccess(taxperiod) && !ObjectUtils.isEmpty(taxperiod.getJSONObject("data"))) {
                        JSONObject data = taxperiod.getJSONObject("data");
                        // zt：新增或者修改标识  0-草稿，1-保存，2-确认
                        String zt = data.getString("zt");
                        // With zt "1" (saved but not confirmed), the table status is moved back to
                        // CREATED_CONFIRM in the cache, in the request and later in the log. Then
                        // a real cancel is issued.
                        if ("1".equals(zt)) {
                            // 需要继续使用撤销统计表的接口撤销掉统计表
                            statisticsStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
                            DeductionUtils.setStatisticsStatusCahche(taxNo, statisticsStatus);

                            param.put("tjbbStatus", statisticsStatus);
                            result = deductService.cancelStatisticTable(param);
                            if (ResultContant.isSuccess(result) && !ObjectUtils.isEmpty(result.getJSONObject("data"))) {
                                // 撤销正确返回，将selectLog batchNo更新为撤销接口返回的任务号
                                data = result.getJSONObject("data");
                                // The log is rewritten and saved so the next poll follows the
                                // cancel job's batch number instead of the confirm job's.
                                selectLog.set("statistics_status", statisticsStatus);
                                selectLog.set("batch_no", data.getString("batchNo"));
                                selectLog.set("update_time", new Date());
                                // 更新select_log
                                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                                // isFinish is forced to false on the cancel response, so the task
                                // is reported as still running rather than done. If the cancel
                                // fails, its failed response is returned as it is.
                                data.put("isFinish", Boolean.FALSE);
                            }
                        } else if ("2".equals(zt)) {
                            DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CONFIRMED.getCode());
                        } else if ("0".equals(zt)) {
                            DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
                        }
                    }
                }
            } else {
                // This is the ordinary poll. The cache changes only when isFinish is exactly
                // "true".
                result = deductService.queryStatisticTable(param);
                if (ResultContant.isSuccess(result)) {
                    JSONObject data = result.getJSONObject("data");
                    // A finished create sets the cache to CREATED_CONFIRM, and a finished cancel
                    // sets it to UN_CREATE. For example, operate type "-7" with isFinish "true"
                    // leaves the cache at UN_CREATE.
                    if ("true".equals(data.getString("isFinish"))) {
                        // 完成，设置统计状态缓存
                        if ("7".equals(operateType)) {
                            DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                        } else {
                            DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
                        }
                    }
                }
            }
            // Polled results, finished or not, all go through the async handler, along with dklb.
            return this.handleAsyncRequest(selectLog, result, dklb);
        } else {
            JSONObject result;
            if ("7".equals(operateType)) {
                // A synchronous create returns the resulting status in data.createTjbbStatus, and
                // that value is cached as it is, not a fixed enum code.
                result = deductService.createStatisticTable(param);
                if (ResultContant.isSuccess(result)) {
                    JSONObject data = result.getJSONObject("data");
                    DeductionUtils.setStatisticsStatusCahche(taxNo, data.getString("createTjbbStatus"));
                }
            } else {
                // A synchronous cancel that succeeds always leaves the cache at UN_CREATE.
                result = deductService.cancelStatisticTable(param);
                if (ResultContant.isSuccess(result)) {
                    DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
                }
            }
            // Both synchronous outcomes, success or failure, go to the non-async handler.
            return this.handleNotAsyncRequest(selectLog, result, dklb);
        }
    }

}
