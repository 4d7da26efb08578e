/*
 * Runs after a tax number logs in for a manual download from the sync log page. configObj's data
 * array lists the selected rim_down_log rows for that tax number, and each loaded row is passed to
 * InvoiceDownHelper.downInvoice. The outcome is stored as one result object through
 * setOperationResult2Cache, holding successNum, failNum and, when there is one, a message. When
 * the rim_deduction setting batch_down_invoice_sync is "1", the downloads run on a background
 * thread and are reported as submitted; otherwise they run in turn and each result is counted.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 同步日志手工下载发票的登录操作：税号登录后处理该税号所选的下载日志；
 * batch_down_invoice_sync为1时在后台处理，否则逐条处理并汇总结果
 */
public class DownInvoiceLoginOperateService extends DeductionLoginOperateService {

    private static Log LOGGER = LogFactory.getLog(DownInvoiceLoginOperateService.class);

    public DownInvoiceLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        // Each element of data must carry the id of a rim_down_log row; no data means zero counts
        // and no work.
        JSONArray logArray = configObj.getJSONArray("data");
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        if (logArray == null || logArray.isEmpty()) {
            resultInfo.put("successNum", 0);
            resultInfo.put("failNum", 0);
            setOperationResult2Cache(resultInfo);
            return;
        }
        // A failed login fails every log of the tax number with the login message.
        if (StringUtils.isNotEmpty(failMsg)) {
            resultInfo.put("message", String.format(ResManager.loadKDString("税号[%1$s]%2$s", "DownInvoiceLoginOperateService_0",
                    "imc-rim-formplugin"), taxNo, failMsg) + ViewUtil.LINE_SEPARATOR);
            resultInfo.put("successNum", 0);
            // Example: three logs and a failed login give successNum 0, failNum 3 and one message
            // line naming the tax number.
            resultInfo.put("failNum", logArray.size());
            setOperationResult2Cache(resultInfo);
            return;
        }
        List<Object> ids = new ArrayList<>(logArray.size());
        for (int i = 0; i < logArray.size(); i++) {
            ids.add(logArray.getJSONObject(i).getLong("id"));
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_down_log"));
        // The caller's request context is captured here and handed to every downInvoice call,
        // including those on the pool thread.
        RequestContext rc = RequestContext.get();
        if ("1".equals(RimConfigUtils.getConfig("rim_deduction", "batch_down_invoice_sync"))) {
            ThreadPools.executeOnceIncludeRequestContext("DownInvoiceLoginOperateService.down", () -> {
                for (DynamicObject log : logs) {
                    // Each log is tried on its own, so an exception is logged with the log's id
                    // and the loop moves on to the next one.
                    try {
                        InvoiceDownHelper.downInvoice(log, rc);
                    } catch (Exception e) {
                        LOGGER.error(taxNo + "下载发票失败:" + log.getPkValue(), e);
                    }
                }
            });
            // In the background mode the logs count as submitted; their state shows on the log.
            resultInfo.put("successNum", logs.length);
            resultInfo.put("failNum", 0);
            setOperationResult2Cache(resultInfo);
            return;
        }
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        for (DynamicObject log : logs) {
            // A result that is not a success counts as a failure and adds a line with the batch
            // number and the result's description, which is blank when the result is null.
            JSONObject result = InvoiceDownHelper.downInvoice(log, rc);
            if (ResultContant.isSuccess(result)) {
                successNum++;
            } else {
                failNum++;
                message.append(String.format(ResManager.loadKDString("批次[%1$s]%2$s", "DownInvoiceLoginOperateService_1", "imc-rim-formplugin"),
                        log.getString("batch_no"), result == null ? "" : result.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // Example: three logs with one failing give successNum 2, failNum 1 and a single message
        // line; with no failures, the message key stays unset.
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        if (message.length() > 0) {
            resultInfo.put("message", message.toString());
        }
        setOperationResult2Cache(resultInfo);
    }
}
