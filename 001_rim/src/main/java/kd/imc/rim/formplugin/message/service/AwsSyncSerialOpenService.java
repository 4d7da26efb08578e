/*
 * Syncs invoices from the public cloud by serial number. It requires a non-empty serialNos array
 * and resolves the org from orgId, or else from orgNumber. It then calls the same history sync as
 * the expense service with no expense id and returns the synced count.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 接口,同步公有云发票：按发票流水号(serialNos)从公有云同步发票
 */
public class AwsSyncSerialOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(AwsSyncSerialOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("同步公有云发票接口请求参数：{}", json);
        JSONObject param = JSONObject.parseObject(json);
        JSONArray serialNos = param == null ? null : param.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票流水号不能为空", "AwsSyncSerialOpenService_0", "imc-rim-formplugin", new Object[0]));
        }
        Long orgId = param.getLong("orgId");
        // An orgId of 0 or less counts as missing. If there is no orgNumber either, the value is
        // passed on as it is, for example 0.
        if ((orgId == null || orgId < 1) && param.getString("orgNumber") != null) {
            orgId = getOrgIdByNumber(param.getString("orgNumber"));
        }
        // Nothing is caught around the sync, so a failure here fails the whole call.
        int count = InvoiceHisDataSyncService.syncExpenseInfo(orgId, param.getString("clientId"), null, serialNos);
        JSONObject data = new JSONObject();
        data.put("count", count);
        ApiResult result = successResult();
        result.setData(data);
        return result;
    }
}
