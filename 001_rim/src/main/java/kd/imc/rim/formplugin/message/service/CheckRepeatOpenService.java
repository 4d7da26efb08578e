/*
 * Checks whether invoices are already used by other bills. It reads every expense relation for the
 * given serial numbers, drops those belonging to the asking bill, and returns one entry per
 * requested serial number with a repeat flag and the other bills. The result stays successful when
 * nothing repeats. When some serial numbers repeat, it becomes a failure with ALL_REPEAT or
 * PART_REPEAT and still carries the data.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口,重复报销校验：查询发票是否已被其他单据使用，返回每张发票关联的其他单据
 */
public class CheckRepeatOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(CheckRepeatOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("重复报销校验接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONArray serialNos = jsonObj == null ? null : jsonObj.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票流水号不能为空", "CheckRepeatOpenService_0", "imc-rim-formplugin", new Object[0]));
        }
        String billId = jsonObj.getString("billId");
        List<String> serialList = serialNos.toJavaList(String.class);
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation",
                "serial_no,expense_id,expense_num,entityid,resource,status",
                new QFilter[]{new QFilter("serial_no", "in", serialList)});
        // Pre-filling each requested serial number keeps the reply in request order and lists
        // serial numbers without relations as not repeated. A serial number sent twice collapses
        // into one entry.
        Map<String, JSONArray> repeatMap = new LinkedHashMap<>(serialList.size());
        for (String serialNo : serialList) {
            repeatMap.put(serialNo, new JSONArray());
        }
        for (DynamicObject relation : relations) {
            // The bill asking is not a repeat of itself.
            if (StringUtils.isNotEmpty(billId) && billId.equals(relation.getString("expense_id"))) {
                continue;
            }
            JSONObject bill = new JSONObject();
            bill.put("billId", relation.getString("expense_id"));
            bill.put("billNo", relation.getString("expense_num"));
            bill.put("billType", relation.getString("entityid"));
            bill.put("resource", relation.getString("resource"));
            bill.put("status", relation.getString("status"));
            // A relation whose serial number is not among the keys is skipped.
            JSONArray bills = repeatMap.get(relation.getString("serial_no"));
            if (bills != null) {
                bills.add(bill);
            }
        }
        JSONArray data = new JSONArray();
        int repeatCount = 0;
        for (Map.Entry<String, JSONArray> entry : repeatMap.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("serialNo", entry.getKey());
            // A serial number repeats when at least one other bill remains after the asking bill
            // has been filtered out.
            boolean repeat = !entry.getValue().isEmpty();
            if (repeat) {
                repeatCount++;
            }
            item.put("repeat", repeat);
            item.put("bills", entry.getValue());
            data.add(item);
        }
        ApiResult result = successResult();
        // Repeats are reported with the repeat codes, all or part of the invoices.
        if (repeatCount > 0) {
            // Counting is over distinct serial numbers. For example, 3 serial numbers with 3
            // repeats give ALL_REPEAT, and 3 with 1 repeat give PART_REPEAT.
            ErrorType type = repeatCount == repeatMap.size() ? ErrorType.ALL_REPEAT : ErrorType.PART_REPEAT;
            // The data list is set in both cases, so the caller receives the bill details along
            // with the failure.
            result.setSuccess(false);
            result.setErrorCode(type.getCode());
            result.setMessage(type.getName());
        }
        result.setData(data);
        return result;
    }
}
