/*
 * Checks one pending invoice record against the invoice check service and records the outcome, as
 * a Callable that returns a JSON result code and message. call builds a CheckParam from the
 * record, filling the org and buyer tax number from the context when the record lacks them. It
 * then runs SimplyCheckService.checkInvoice outside any transaction. Inside a required transaction
 * it saves the checked invoice on success, updates the record's status, count, time and result
 * code, and saves the record. Any error there is turned into result code 0002.
 */
package kd.imc.rim.schedule.invoicecheck.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCheckTask implements Callable<JSONObject> {

    /**
     * The submitting caller's context; it is applied in call and supplies the fallback org id.
     */
    private RequestContext ctx;
    private DynamicObject unCheckObject;

    public InvoiceCheckTask(RequestContext ctx, DynamicObject unCheckObject) {
        this.ctx = ctx;
        this.unCheckObject = unCheckObject;
    }

    @Override
    public JSONObject call() throws Exception {
        if (null == unCheckObject) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("数据为空", "InvoiceCheckTask_5", "imc-rim-formplugin"));
        }
        // Must run before RequestContext.get() below, which supplies the user id put into extMap
        // as eid.
        RequestContext.copyAndSet(ctx);

        String invoiceCode = unCheckObject.getString("invoice_code");
        String invoiceNo = unCheckObject.getString("invoice_no");
        Date invoiceDate = unCheckObject.getDate("invoice_date");
        BigDecimal invoiceAmount = unCheckObject.getBigDecimal("invoice_amount");
        String checkCode = unCheckObject.getString("check_code");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("invoice_type"));
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount, checkCode, null);

        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("org"));
        // An org value of 0 falls back to the context's org, which then also drives the tax number
        // lookup below.
        if (orgId == 0L) {
            orgId = ctx.getOrgId();
        }
        String taxNo = unCheckObject.getString("buyer_tax_no");
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", orgId);
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        String errorCode = checkResult.getErrcode();
        try (TXHandle txHandle = TX.required()) {
            try {
                // Only code 0000 counts as a passed check. Every other code, including service
                // error codes, marks the record with check_status 2 and stores that code in
                // check_result.
                if ("0000".equals(errorCode)) {
                    Object invoiceEntity = checkResult.getData();
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                    InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));

                    InvoiceSaveResult result = invoiceSaveService.save(invoiceJson);

                    unCheckObject.set("check_status", "1");
                    String serialNo = unCheckObject.getString("serial_no");
                    // The lookup uses the record's current serial_no before it can be replaced.
                    // With no relation row the record is marked delete 3; otherwise it takes the
                    // serial number returned by the invoice save.
                    Boolean isExist = this.checkExist(serialNo);
                    if (!isExist) {
                        unCheckObject.set("delete", "3");
                    } else {
                        unCheckObject.set("serial_no", result.getSerialNo());
                    }
                } else {
                    unCheckObject.set("check_status", "2");
                }
                int checkTimes = unCheckObject.getInt("check_times");
                // Counted on every check, passed or not: a record checked twice before goes from 2
                // to 3.
                unCheckObject.set("check_times", ++checkTimes);
                unCheckObject.set("check_time", new Date());
                unCheckObject.set("check_result", errorCode);
                unCheckObject.set("update_time", new Date());
                SaveServiceHelper.save(new DynamicObject[] {unCheckObject});
                return ResultContant.createJSONObject(errorCode, checkResult.getDescription());
            } catch (Throwable e) {
                txHandle.markRollback();
                return ResultContant.createJSONObject("0002",
                        String.format(ResManager.loadKDString("查验失败：%1$s", "InvoiceCheckTask_4", "imc-rim-formplugin"), e.getMessage()));
            }
        }
    }

    /**
     * Reports whether any rim_expense_relation row has this serial number. An empty or null serial
     * counts as not existing, without querying.
     */
    private Boolean checkExist(String serialNo) {
        if (kd.bos.util.StringUtils.isEmpty(serialNo)){
            return false;
        }
        QFilter filter = new QFilter("serial_no", QCP.equals, serialNo);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "id", new QFilter[]{filter});
        return !CollectionUtils.isEmpty(collection);
    }
}
