/*
 * Syncs invoices tied to expense bills from the public cloud. The request is serialised back to
 * JSON and accepted either as one bill or as an array. Each bill is synced with its org, client id
 * and expense id, then logged. Each bill gets its own item carrying errcode plus count or
 * description, and the call returns success with that list. Only an empty request throws.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;

/**
 * 接口,同步公有云单据发票：按单据(expenseId)从公有云同步单据关联的发票，一次可传多张单据
 */
public class AwsSyncExpenseOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(AwsSyncExpenseOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("同步公有云单据发票接口请求参数：{}", json);
        Object parsed = JSONObject.parse(json);
        JSONArray bills = new JSONArray();
        // A single bill may come as one object instead of an array.
        if (parsed instanceof JSONArray) {
            bills = (JSONArray) parsed;
        } else if (parsed instanceof JSONObject) {
            bills.add(parsed);
        }
        // A request that is neither an array nor an object, or an empty array, ends with
        // PARAM_NULL.
        if (bills.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String expenseId = bill.getString("expenseId");
            JSONObject item = new JSONObject();
            item.put("expenseId", expenseId);
            // Each bill is synced on its own; one failing bill does not stop the others.
            try {
                // Serial numbers are passed as null here; the expense id selects what is synced.
                int count = InvoiceHisDataSyncService.syncExpenseInfo(getOrgId(bill), bill.getString("clientId"), expenseId, null);
                // The log entry is written only after a sync that did not throw.
                InvoiceLog.insertExpenseLog(InvoiceLog.LOG_TYPE_SYNC_HIS_DATA, expenseId, "", bill.toJSONString());
                item.put("errcode", ErrorType.SUCCESS.getCode());
                item.put("count", count);
            } catch (KDException e) {
                LOGGER.error("同步公有云单据发票失败:" + expenseId, e);
                // Without an error code, the FAIL code and the exception's own message are used.
                item.put("errcode", e.getErrorCode() == null ? ErrorType.FAIL.getCode() : e.getErrorCode().getCode());
                item.put("description", e.getErrorCode() == null ? e.getMessage() : e.getErrorCode().getMessage());
            }
            data.add(item);
        }
        // The call reports success even when some bills failed; each item's errcode tells them
        // apart.
        ApiResult result = successResult();
        result.setData(data);
        return result;
    }

    /**
     * An orgId below 1 counts as missing. For example, 0 leads to a lookup by orgNumber, and when
     * neither is given null is passed on.
     */
    private Long getOrgId(JSONObject bill) {
        Long orgId = bill.getLong("orgId");
        if (orgId == null || orgId < 1) {
            String orgNumber = bill.getString("orgNumber");
            // Without an org the sync falls back to the org of the client configuration.
            orgId = orgNumber == null ? null : getOrgIdByNumber(orgNumber);
        }
        return orgId;
    }
}
