/*
 * Records expense status changes as rows of rim_expense_status_log and reads those rows back by
 * filter. insertExpenseFormExpense fetches relation rows from ExpenseRelationService for the given
 * expense numbers and serial numbers. It then passes them to newExpenseStatusLog, which turns each
 * row into one log record and saves them all together. The organisation and creating user of each
 * record come from the current RequestContext.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@SuppressWarnings("all")
public class ExpenseStatusLogService {

    private static Log LOGGER = LogFactory.getLog(ExpenseRelationService.class);

    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter){

        // mainFields is passed through as the select list, so each returned row has only those
        // columns.
        return QueryServiceHelper.query("rim_expense_status_log", mainFields, new QFilter[]{qFilter});
    }

    /**
     * 
     * @param clientId 集成商标识
     * @param expneseNums 报销单号
     * @param phone 手机号码
     * @param serialNos 业务流水号
     * @param operateType 操作类型，传入拼装好的字符串即可
     * @param currentStatus 当前状态
     */
    public void insertExpenseFormExpense(String clientId, List<String> expneseNums, String phone, List<String> serialNos, String operateType, Integer currentStatus){

        ExpenseRelationService expenseRelationService = new ExpenseRelationService();

        // Each element of the returned array supplies the expense_id, expense_num, serial_no,
        // prev_status and entry_id that newExpenseStatusLog copies into a log record.
        JSONArray jSONArray = expenseRelationService.queryByExpenseNumAndSerialNo(expneseNums, serialNos);
        
        newExpenseStatusLog(jSONArray, operateType, currentStatus);
    }

    public void newExpenseStatusLog(JSONArray jSONArray,
                                     String operateType, Integer currentStatus){
        
        List<DynamicObject> relaitonList = Lists.newLinkedList();

        // One log record per JSON element; an empty array still reaches the save call, just with
        // no objects.
        for (int i = 0; i < jSONArray.size(); i++) {
            JSONObject invoiceJson = jSONArray.getJSONObject(i);
            DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_status_log");
            // Org and creator are read from the request context, so this must run inside a request
            // that has one set.
            logObject.set("org_id",RequestContext.get().getOrgId());
            logObject.set("phone",null);
            logObject.set("email",null);
            logObject.set("expense_id", invoiceJson.getString("expense_id"));
            logObject.set("expense_num", invoiceJson.getString("expense_num"));
            logObject.set("serial_no",invoiceJson.getString("serial_no"));
            logObject.set("create_time",new Date());
            logObject.set("cid",null);
            logObject.set("creater",RequestContext.get().getUserId());
            logObject.set("operate_content",null);
            logObject.set("operate_type",operateType);
            logObject.set("current_status",currentStatus);
            // prev_status is copied from the relation row while current_status comes from the
            // parameter, so each record holds the before and after of one change.
            logObject.set("prev_status",invoiceJson.getString("prev_status"));
            logObject.set("openid",null);
            logObject.set("entry_id",invoiceJson.getString("entry_id"));


            relaitonList.add(logObject);
        }

        // All records go to the store in a single save call.
        SaveServiceHelper.save(relaitonList.toArray(new DynamicObject[relaitonList.size()]));
    }
}
