/*
 * Files download applications for one tax number as a Callable. The constructor captures the
 * RequestContext of the creating thread, and call() installs a copy of it before any data access.
 * call() loads the rim_down_init config and builds monthly date ranges from the optional begin
 * date. It passes the same config and ranges to the apply service and, when the factory returns
 * one, to the init apply service. It returns FALSE on missing input, missing config or any
 * exception, and TRUE otherwise.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 一个税号的进销项下载申请：按下载配置申请进销项发票，收票通道为乐企时同时申请未勾选发票初始化数据。
 * 配置无截止日期时，从开始日期起每月一段作为初始化历史申请
 */
public class InvoiceApplyServiceTask implements Callable<Boolean> {

    private static final Log LOGGER = LogFactory.getLog(InvoiceApplyServiceTask.class);

    private final RequestContext ctx;

    /**
     * configId-下载配置，taxNo-税号，orgId-组织，begin-初始化开始日期
     */
    private final JSONObject taxJson;

    public InvoiceApplyServiceTask(JSONObject taxJson) {
        this.taxJson = taxJson;
        // Taken at construction because call() may run on another thread that lacks the caller's
        // context.
        this.ctx = RequestContext.get();
    }

    @Override
    public Boolean call() throws Exception {
        RequestContext.copyAndSet(ctx);
        String taxNo = taxJson.getString("taxNo");
        Long configId = taxJson.getLong("configId");
        if (StringUtils.isEmpty(taxNo) || configId == null) {
            return Boolean.FALSE;
        }
        Long orgId = taxJson.getLong("orgId");
        DynamicObject initDynamicObject = BusinessDataServiceHelper.loadSingle(configId, "rim_down_init");
        if (initDynamicObject == null) {
            LOGGER.info("下载配置不存在:{}-{}", taxNo, configId);
            return Boolean.FALSE;
        }
        List<Map<String, Date>> initDateList = new ArrayList<>(8);
        Date begin = taxJson.getDate("begin");
        // With no begin date the list stays empty and both services receive no history ranges.
        if (begin != null) {
            DateUtils.getMonthGroup(begin, initDateList);
        }
        try {
            InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
            applyService.divideObject(initDynamicObject, orgId, taxNo, initDateList);
            InputOutInvoiceApplyService initApplyService = InvoiceDownServiceFactory.newInstanceForInitApply(taxNo);
            // A null init service means only the regular application is filed for this tax number.
            if (initApplyService != null) {
                initApplyService.divideObject(initDynamicObject, orgId, taxNo, initDateList);
            }
        } catch (Exception e) {
            // An exception in the regular application also skips the init application.
            LOGGER.error("进销项下载申请失败:" + taxNo, e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
