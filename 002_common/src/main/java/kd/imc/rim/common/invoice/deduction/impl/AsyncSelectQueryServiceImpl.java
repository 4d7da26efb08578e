/*
 * Answers polling requests for asynchronous invoice select or unselect tasks. queryAsyncResult
 * validates the request and takes a non-blocking distributed lock for the tax number and task
 * number. It then hands off to getSelectResult, which reads every rim_select_log row of the task.
 * When all rows are finished, it returns one page of rim_select_account rows split into success
 * and fail arrays. Otherwise it starts a background re-query of the pending rows and answers with
 * a handling result at once. A request that cannot get the lock also gets a handling result.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;

public class AsyncSelectQueryServiceImpl extends AsyncDeductQueryService {

    /**
     * Records busy-lock and configuration messages in this class.
     */
    private static Log LOGGER = LogFactory.getLog(AsyncSelectQueryServiceImpl.class);

    /**
     * 异步发票勾选查询
     *
     * @param param 请求参数信息
     * @return JSONObject
     */
    @Override
    public JSONObject queryAsyncResult(JSONObject param) {
        checkParam(param);
        //参数校验
        checkPageNo(param);
        checkPageSize(param);
        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");
        //并发控制
        String lockKey = "rim.AsyncDeductQueryService-" + taxNo + taskNo;
        DLock lock = DLock.create(lockKey, "AsyncSelectQueryServiceImpl1.lock");
        // tryLock does not wait: a second concurrent poll for the same task is told to retry, and
        // try-with-resources releases the lock on every exit path.
        try (lock) {
            if (lock.tryLock()) {
                return getSelectResult(param, taxNo, taskNo);
            } else {
                LOGGER.info("{}任务号请求频繁", taskNo);
                return getHandlingResult(ResManager.loadKDString("任务号请求频繁，请稍后再试", "AsyncSelectQueryServiceImpl_0", "imc-rim-common"));
            }
        }
    }

    /**
     * 获取勾选结果
     *
     * @param param  请求参数
     * @param taxNo  纳税人识别号
     * @param taskNo 任务号
     * @return JSONObject
     */
    private JSONObject getSelectResult(JSONObject param, String taxNo, String taskNo) {
        //查询请求摘要日志
        QFilter qFilter = new QFilter("task_no", "=", taskNo)
                .and("tax_no", "=", taxNo);
        // Sorted by create_time then id, so selectLogs[0] is the earliest log of the task.
        DynamicObject[] selectLogs = BusinessDataServiceHelper.load("rim_select_log",
                "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,update_time,bill_type" +
                        ",handle_num,description,task_no,async_flag,result_json,result_json_tag,operate_type,select_type,statistics_status" +
                        ",select_opera_type", qFilter.toArray(), "create_time,id");
        if (ObjectUtils.isEmpty(selectLogs)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确",
                            "AsyncSelectQueryServiceImpl_1", "imc-rim-common"));
        }

        //任务查询结果
        String operateType = selectLogs[0].getString("operate_type");
        //检查操作类型
        checkOperateType(operateType);
        //是否全部处理完成
        boolean isFinish = true;
        //待查询记录日志描述
        String description = null;
        //待查询记录
        List<DynamicObject> handling = new ArrayList<>(selectLogs.length);
        for (DynamicObject selectLog : selectLogs) {
            //处理状态，1、2为已完成
            String handleStatus = selectLog.getString("handle_status");
            // Any status other than "1" or "2", including null, counts as still pending, and one
            // pending log makes the whole task unfinished.
            if (!"1".equals(handleStatus) && !"2".equals(handleStatus)) {
                isFinish = false;
                //从待查中，取第一个日志描述作为填充描述
                //描述仅在待查询状态返回
                description = Optional.ofNullable(description)
                        .orElseGet(() -> selectLog.getString("description"));
                handling.add(selectLog);
            }
        }
        if (isFinish) {
            return getSuccessResult(selectLogs, param.getIntValue("pageNo"), param.getIntValue("pageSize"));
        } else {
            // The re-query runs in the background, so this response reports a pending state and
            // the caller must poll again for the final result.
            handleSelect(handling, taxNo);
            return getHandlingResult(description);
        }
    }

    /**
     * 勾选请求查询接口
     *
     * @param selectLogs 待查询的任务
     * @param taxNo      纳税人识别号
     */
    private void handleSelect(List<DynamicObject> selectLogs, String taxNo) {
        // The tax number selects the deduction channel type, and the factory returns the matching
        // select service. A null service only logs, so pending logs are not re-queried and the
        // caller still gets a handling result.
        String dkType = DeductionConstant.getDkType(taxNo);
        AsyncDeductSelectService selectService = DeductServiceFactory.newInstanceForAsyncDeductSelect(dkType);
        if (selectService == null) {
            LOGGER.info("{}税局接口配置错误", taxNo);
            return;
        }
        // Each pending log is queried in turn on one pool thread that carries the current request
        // context.
        ThreadPools.executeOnceIncludeRequestContext("AsyncSelectResultHandleRun", () -> selectLogs.forEach(selectService::querySelectResult));

    }

    /**
     * 返回成功的查询结果
     *
     * @param selectLogs 任务日志
     * @param pageNo     页码
     * @param pageSize   每页数量
     * @return JSONObject
     */
    private JSONObject getSuccessResult(DynamicObject[] selectLogs, int pageNo, int pageSize) {
        //返回值data
        JSONObject data = new JSONObject();
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);
        //返回值-success
        JSONArray success = new JSONArray();
        //返回值-fail
        JSONArray fail = new JSONArray();

        //批次号
        List<String> batchNos = new ArrayList<>(8);
        //总条数
        int totalElement = 0;
        for (DynamicObject selectLog : selectLogs) {
            batchNos.add(selectLog.getString("batch_no"));
            totalElement += selectLog.getInt("total_num");
        }
        //总页数
        int totalPage = totalElement % pageSize == 0 ? totalElement / pageSize : totalElement / pageSize + 1;
        //过滤器
        QFilter batchNoFilter = new QFilter("batch_no", "in", batchNos);
        //分页查询
        ORM orm = ORM.create();
        DataSet ds = null;
        try {
            // pageNo is 1-based, so pageNo 2 with page size 10 skips 10 rows and returns rows 11
            // to 20 in id order.
            int from = (pageNo -1) * pageSize;
            // Reads at most pageSize account rows across all batches of the task, ordered by id.
            ds = orm.queryDataSet("rim.common.AsyncSelectQueryServiceImpl", "rim_select_account",
                    "", new QFilter[]{batchNoFilter}, "id", from, pageSize);
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "rim_select_account");
            //封装返回结果
            if (collection != null) {
                convertSelectAccount(success, fail, collection);
            }
        } finally {
            if (ds != null) {
                // Closed in finally so the dataset is released even when the query or the
                // conversion throws.
                ds.close();
            }
        }
        data.put("success", success);
        data.put("fail", fail);
        // Counts only the rows on this page; it can be less than pageSize on the last page.
        data.put("currentElement", success.size() + fail.size());
        // The sum of total_num over the task's logs, not a count of the rim_select_account rows.
        data.put("totalElement", totalElement);
        data.put("totalPage", totalPage);
        //返回
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 封装勾选结果
     *
     * @param success         成功结果集合
     * @param fail            失败结果集合
     * @param selectAccounts 勾选账户
     */
    private void convertSelectAccount(JSONArray success, JSONArray fail, DynamicObjectCollection selectAccounts) {
        if (!CollectionUtils.isEmpty(selectAccounts)) {
            for (DynamicObject selectAccount : selectAccounts) {
                JSONObject invoice = new JSONObject();
                // fieldToString turns each stored value into its string form for the response.
                invoice.put("invoiceCode", DynamicObjectUtil.fieldToString(selectAccount.get("invoice_code")));
                invoice.put("invoiceNo", DynamicObjectUtil.fieldToString(selectAccount.get("invoice_no")));
                if (StringUtils.isNotEmpty(selectAccount.getString("electronic_no"))) {
                    //全电场景，添加数电纸质票面号码
                    invoice.put("etaxInvoiceNo", DynamicObjectUtil.fieldToString(selectAccount.get("electronic_no")));
                }
                //抵扣用途
                String deductionPurpose = selectAccount.getString("deduction_purpose");
                //deductionPurpose转换为接口返回值：1->1，4->2，2->3，其余为空
                switch (deductionPurpose) {
                    case "1":
                        deductionPurpose = "1";
                        break;
                    case "4":
                        deductionPurpose = "2";
                        break;
                    case "2":
                        deductionPurpose = "3";
                        break;
                    default:
                        deductionPurpose = "";
                        break;
                }
                invoice.put("invoiceDate", DynamicObjectUtil.fieldToString(selectAccount.get("invoice_date")));
                //勾选处理结果
                String selectResult = DynamicObjectUtil.fieldToString(selectAccount.get("select_result"));
                invoice.put("selectResult", selectResult);
                String description = DynamicObjectUtil.fieldToString(selectAccount.get("description"));
                // An empty stored description falls back to the display name of the select_result
                // combo item, so failed rows still carry a message.
                if (StringUtils.isEmpty(description)) {
                    description = MetadataUtil.getComboItemName("rim_select_account", "select_result", selectResult);

                }
                invoice.put("description", description);
                // Only select_result "1" counts as success and adds tax period in yyyyMM form,
                // select time, effective tax and purpose. Every other result goes to fail with
                // just code, number, date, result and description.
                if ("1".equals(selectResult)) {
                    //勾选成功
                    //增值税所属有效期
                    invoice.put("taxPeriod", DynamicObjectUtil.fieldToString(selectAccount.get("tax_period"), "yyyyMM"));
                    invoice.put("selectDate", DynamicObjectUtil.fieldToString(selectAccount.get("select_time")));
                    invoice.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(selectAccount.get("effective_tax_amount")));
                    invoice.put("deductionPurpose", deductionPurpose);
                    //勾选抵扣用途为2时 不可抵扣类型
                    if ("2".equals(deductionPurpose)) {
                        invoice.put("notDeductibleType", DynamicObjectUtil.fieldToString(selectAccount.get("not_deductible_type")));
                    }
                    success.add(invoice);
                } else {
                    fail.add(invoice);
                }
            }
        }
    }

    /**
     * 操作类型校验
     *
     * @param operateType 操作类型
     */
    @Override
    public void checkOperateType(String operateType) {
        // Accepts the select and unselect codes "1", "-1", "4" and "-4"; any other value,
        // including null, throws a PARAM_ERROR MsgException.
        boolean checkType = "1".equals(operateType) || "-1".equals(operateType)
                || "4".equals(operateType) || "-4".equals(operateType);
        if (!checkType) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("未查询到发票勾选或者撤销勾选相关任务，请确认请求任务号或接口类型是否正确",
                            "AsyncSelectQueryServiceImpl_2", "imc-rim-common"));
        }
    }

    /**
     * 不继承，使用queryAsyncResult
     *
     * @param selectLog 任务日志
     * @return null
     */
    @Override
    public JSONObject getResult(DynamicObject selectLog) {
        // Always returns null, because this service builds its answer in queryAsyncResult from the
        // whole set of logs.
        return null;
    }
}
