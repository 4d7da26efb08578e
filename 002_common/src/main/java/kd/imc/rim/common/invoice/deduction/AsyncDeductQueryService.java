/*
 * Looks up the result of an asynchronous deduction task by tax number and task number. Subclasses
 * supply the operate type check and the live result query. A finished log answers from its saved
 * status and result, and an unfinished one is queried once through getResult. Subclasses then pass
 * the channel answer to handleAsyncRequest or handleNotAsyncRequest, which update the log and its
 * invoices and save the log. The page checks here normalise the paging parameters in place.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 异步任务（勾选、统计表生成/撤销/确认、一键下载）按税号和任务号查询结果
 */
public abstract class AsyncDeductQueryService {

    private static Log LOGGER = LogFactory.getLog(AsyncDeductQueryService.class);

    private static final int DEFAULT_PAGE_SIZE = 100;

    private static final int MAX_PAGE_SIZE = 1000;

    /**
     * 任务的操作类型不属于本查询时抛出参数错误
     */
    public abstract void checkOperateType(String operateType);

    /**
     * 查询一条任务日志的处理结果，并更新日志
     */
    public abstract JSONObject getResult(DynamicObject selectLog);

    /**
     * 按税号和任务号查询异步任务的结果：已完成的任务返回保存的结果，未完成的任务向税局查询一次
     */
    public JSONObject queryAsyncResult(JSONObject param) {
        // Throws a parameter error when tax number or task number is blank, before any query runs.
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");
        QFilter qFilter = new QFilter("task_no", "=", taskNo).and("tax_no", "=", taxNo);
        DynamicObject[] selectLogs = BusinessDataServiceHelper.load("rim_select_log",
                AsyncDeductSelectService.SELECT_FILEDS, qFilter.toArray(), "create_time desc,id desc");
        if (ObjectUtils.isEmpty(selectLogs)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确",
                            "AsyncDeductQueryService_0", "imc-rim-common"));
        }
        DynamicObject selectLog = selectLogs[0];
        // Runs before any status is read, so a task of another operation type is rejected even
        // when it has finished.
        checkOperateType(selectLog.getString("operate_type"));
        String handleStatus = selectLog.getString("handle_status");
        // Status 1 means success and 2 means failure; any other value means the task is still
        // open.
        if ("1".equals(handleStatus) || "2".equals(handleStatus)) {
            return getSavedResult(selectLog);
        }
        JSONObject result = getResult(selectLog);
        if (result == null) {
            // A null from the subclass is treated as "still handling", and the answer uses the
            // description stored on the log.
            return getHandlingResult(selectLog.getString("description"));
        }
        return result;
    }

    /**
     * 已完成任务保存的结果
     */
    protected JSONObject getSavedResult(DynamicObject selectLog) {
        // A failed task reports the stored description, or the generic failure name when none was
        // stored.
        if ("2".equals(selectLog.getString("handle_status"))) {
            String description = selectLog.getString("description");
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    StringUtils.isNotEmpty(description) ? description : ErrorType.FAIL.getName());
        }
        JSONObject data = null;
        String resultJson = selectLog.getString("result_json_tag");
        if (StringUtils.isNotEmpty(resultJson)) {
            data = JSONObject.parseObject(resultJson);
            // 同步请求记录的是通道的整个返回报文，取其中的data
            if (data != null && data.containsKey(ResultContant.CODE) && data.get("data") instanceof JSONObject) {
                data = data.getJSONObject("data");
            }
        }
        if (data == null) {
            data = new JSONObject();
        }
        // Marks the answer finished and adds the batch and task numbers of the log, so an empty
        // stored result still gives a success with those three keys.
        data.put("isFinish", Boolean.TRUE);
        data.put("batchNo", selectLog.getString("batch_no"));
        data.put("taskNo", selectLog.getString("task_no"));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * The param object must not be null; both checks throw MsgException with PARAM_ERROR.
     */
    public void checkParam(JSONObject param) {
        if (param == null || StringUtils.isBlank(param.getString("taxNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税号不能为空", "AsyncDeductQueryService_1", "imc-rim-common"));
        }
        if (StringUtils.isBlank(param.getString("taskNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("任务号不能为空", "AsyncDeductQueryService_2", "imc-rim-common"));
        }
    }

    /**
     * 页码未传时为1，不能小于1
     */
    public void checkPageNo(JSONObject param) {
        // param must not be null; the normalised int is written back, so later reads get a number.
        if (StringUtils.isBlank(param.getString("pageNo"))) {
            param.put("pageNo", 1);
            return;
        }
        int pageNo;
        try {
            // Leading and trailing spaces are trimmed, so " 3 " gives 3, while "abc" or "2.5"
            // become 0 and are rejected below.
            pageNo = Integer.parseInt(param.getString("pageNo").trim());
        } catch (NumberFormatException e) {
            pageNo = 0;
        }
        if (pageNo < 1) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("pageNo必须为大于0的整数", "AsyncDeductQueryService_3", "imc-rim-common"));
        }
        param.put("pageNo", pageNo);
    }

    /**
     * 每页数量未传时为100，取值1到1000
     */
    public void checkPageSize(JSONObject param) {
        // Same normalisation as checkPageNo; for example, blank gives 100, "1000" is accepted and
        // "1001" or "0" throw.
        if (StringUtils.isBlank(param.getString("pageSize"))) {
            param.put("pageSize", DEFAULT_PAGE_SIZE);
            return;
        }
        int pageSize;
        try {
            pageSize = Integer.parseInt(param.getString("pageSize").trim());
        } catch (NumberFormatException e) {
            pageSize = 0;
        }
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("pageSize必须为1到%s的整数", "AsyncDeductQueryService_4", "imc-rim-common"),
                    MAX_PAGE_SIZE));
        }
        param.put("pageSize", pageSize);
    }

    /**
     * 任务处理中的答复
     */
    public JSONObject getHandlingResult(String description) {
        // The answer carries the STATUS_HANDLING code and a data object with isFinish set to
        // false, which tells callers to ask again.
        JSONObject result = ResultContant.createJSONObject(ErrorType.STATUS_HANDLING.getCode(),
                StringUtils.isNotEmpty(description) ? description : ErrorType.STATUS_HANDLING.getName());
        JSONObject data = new JSONObject();
        data.put("isFinish", Boolean.FALSE);
        result.put("data", data);
        return result;
    }

    /**
     * 异步通道：结果查询的答复里 isFinish 为 true 时任务完成，完成后按 dklb 更新发票认证状态
     *
     * @param dklb 为2时按认证标志更新发票（确认统计表置为已认证，撤销统计表恢复为已勾选）
     */
    protected JSONObject handleAsyncRequest(DynamicObject selectLog, JSONObject result, String dklb) {
        // Set before branching, so every path that saves the log stores the new update time.
        selectLog.set("update_time", new Date());
        if (!ResultContant.isSuccess(result)) {
            String description = result == null ? ErrorType.STATUS_TIMEOUT.getName() : result.getString("description");
            // A null answer, taken as a timeout, or a handling errcode saves only the description
            // and keeps the task open.
            if (result == null || CommonUtils.isMatchErrcodes(result, DeductionConstant.RPA_HANDLING_ERRCODE)) {
                // 税局仍在处理，等待下次查询
                selectLog.set("description", subDescription(description));
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                return getHandlingResult(description);
            }
            // Any other failure closes the log as failed and returns the channel's answer
            // unchanged.
            finishSelectLog(selectLog, "2", description, null);
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        // The text comparison accepts a boolean true or the string "true" in any case; a missing
        // data object also counts as unfinished.
        if (data == null || !"true".equalsIgnoreCase(data.getString("isFinish"))) {
            SaveServiceHelper.save(new DynamicObject[]{selectLog});
            return getHandlingResult(selectLog.getString("description"));
        }
        // Invoice flags are updated before the log is closed as successful.
        updateInvoiceFlag(selectLog, data, dklb);
        finishSelectLog(selectLog, "1", null, data);
        return result;
    }

    /**
     * 同步通道：本次调用已完成操作，成功时按 dklb 更新发票认证状态
     */
    protected JSONObject handleNotAsyncRequest(DynamicObject selectLog, JSONObject result, String dklb) {
        // A synchronous call never stays open: it ends either as failed (2) or as successful (1).
        selectLog.set("update_time", new Date());
        if (!ResultContant.isSuccess(result)) {
            String description = result == null ? ErrorType.FAIL.getName() : result.getString("description");
            finishSelectLog(selectLog, "2", description, null);
            // A null answer is replaced by a generic failure result, so callers always get an
            // object back.
            return result == null ? ResultContant.createJSONObject(ErrorType.FAIL) : result;
        }
        JSONObject data = result.getJSONObject("data");
        // Ensures data exists so that isFinish can be set and the result stored on the log.
        if (data == null) {
            data = new JSONObject();
            result.put("data", data);
        }
        data.put("isFinish", Boolean.TRUE);
        updateInvoiceFlag(selectLog, data, dklb);
        finishSelectLog(selectLog, "1", null, data);
        return result;
    }

    private void updateInvoiceFlag(DynamicObject selectLog, JSONObject data, String dklb) {
        // Only dklb "2" changes invoice flags; any other value leaves the invoices untouched.
        if (!"2".equals(dklb)) {
            return;
        }
        String taxNo = selectLog.getString("tax_no");
        // The tax period becomes a six-digit year and month; a log without a period passes null.
        String skssq = selectLog.getDate("tax_period") == null ? null
                : DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM");
        // 确认统计表后发票为已认证(2)，撤销统计表后恢复为已勾选(1)
        String authenticateFlag = "8".equals(selectLog.getString("operate_type")) ? "2" : "1";
        // The operate time comes from the channel's data; a missing value is passed on as null.
        DeductStatisticsService.updateDeduction(taxNo, authenticateFlag, skssq, data.getDate("operateTime"));
    }

    /**
     * Closes the log with its final status and saves it; data is stored as result_json_tag only
     * when given.
     */
    private void finishSelectLog(DynamicObject selectLog, String handleStatus, String description, JSONObject data) {
        selectLog.set("handle_status", handleStatus);
        selectLog.set("description", subDescription(description));
        if (data != null) {
            selectLog.set("result_json_tag", data.toJSONString());
            // The statistics status is overwritten only when the answer carries a non-empty
            // createTjbbStatus.
            if (StringUtils.isNotEmpty(data.getString("createTjbbStatus"))) {
                selectLog.set("statistics_status", data.getString("createTjbbStatus"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{selectLog});
        LOGGER.info("异步任务处理完成:{}-{},{}", selectLog.getString("tax_no"), selectLog.getString("batch_no"), handleStatus);
    }

    private String subDescription(String description) {
        // Keeps the first 100 characters, so a 150-character message is cut to 100; null and short
        // texts pass through unchanged.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            return description.substring(0, 100);
        }
        return description;
    }
}
