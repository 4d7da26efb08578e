/*
 * Collects the outcome of deduction batches submitted earlier, using the log entries listed under
 * "data" in configObj. It loads each rim_select_log record by id, and
 * AsyncDeductHelper.handleAsyncLog processes it. A non-empty return counts as a failure with its
 * batch number in the message. If the login failed, only entries with select type "7" or "2" are
 * processed, and the rest count as failed. The success count, failure count and messages are
 * cached as one result.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 抵扣查询-根据提交的批次查询异步结果
 */
public class GetAsyncResultLoginOperateService extends DeductionLoginOperateService {

    public GetAsyncResultLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray batchNoList = configObj.getJSONArray("data");
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        // recordedCommitFlag becomes true as soon as one entry has select type "7" or "2". It
        // decides whether a failed login can still return anything.
        boolean recordedCommitFlag = false, failFlag = StringUtils.isNotEmpty(failMsg);
        List<Long> recordedIdList = new ArrayList<>(batchNoList.size());
        // 按勾选类型收集登录失败时仍可获取结果的日志id
        for (int i = 0; i < batchNoList.size(); i++) {
            JSONObject logConfig = batchNoList.getJSONObject(i);
            String selectType = logConfig.getString("select_type");
            if ("7".equals(selectType)
                    || "2".equals(selectType)) {
                if (!recordedCommitFlag) {
                    recordedCommitFlag = true;
                }
                recordedIdList.add(logConfig.getLong("id"));
            }
        }
        // A failed login with no type "7" or "2" entries caches a failure for every entry. For
        // example, 4 entries give successNum 0 and failNum 4.
        if (failFlag && !recordedCommitFlag) {
            String msg = String.format(
                    ResManager.loadKDString("税号[%1$s]%2$s:", "GetAsyncResultLoginOperateService_0",
                            "imc-rim-formplugin"), taxNo, failMsg);
            resultInfo.put("message", msg);
            resultInfo.put("successNum", 0);
            resultInfo.put("failNum", batchNoList.size());
            setOperationResult2Cache(resultInfo);
            return;
        }
        // 登录失败时只获取已收集日志的结果
        int size = failFlag ? recordedIdList.size() : batchNoList.size();
        List<Long> idList = new ArrayList<>(size);
        if (failFlag) {
            for (int i = 0; i < recordedIdList.size(); i++) {
                idList.add(recordedIdList.get(i));
            }
        } else {
            for (int i = 0; i < batchNoList.size(); i++) {
                JSONObject logConfig = batchNoList.getJSONObject(i);
                idList.add(logConfig.getLong("id"));
            }
        }
        // The cached "e_down_login_" entry for this tax number is removed before the logs are
        // loaded.
        CacheHelper.remove("e_down_login_" + taxNo);
        DynamicObject[] logs = BusinessDataServiceHelper
                .load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_select_log"));
        // If no records load, the method returns without caching any result.
        if (ObjectUtils.isEmpty(logs)) {
            return;
        }
        int successNum = 0;
        // Entries skipped because the login failed count as failures from the start. For example,
        // 5 entries with 2 of type "7" or "2" start at failNum 3. If one of the two then fails,
        // the result is successNum 1 and failNum 4, with a message only for that one batch.
        int failNum = failFlag ? batchNoList.size() - recordedIdList.size() : 0;
        for (DynamicObject log : logs) {
            String result = AsyncDeductHelper.handleAsyncLog(log);
            if (StringUtils.isNotEmpty(result)) {
                failNum++;
                message.append(log.get("batch_no")).append("：").append(result)
                        .append(ViewUtil.LINE_SEPARATOR);
            } else {
                successNum++;
            }
        }
        resultInfo.put("message", message.toString());
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        setOperationResult2Cache(resultInfo);
    }

}
