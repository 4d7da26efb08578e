/*
 * Replacement of outside code (the image system app's receiver of expense bills from invoice
 * receiving): keeps the bills pushed to it as rows of bds_expense_info in the data store
 * (expenseid, expensenum, content: the pushed JSON) and removes them when the bill is deleted.
 */
package stubs.app.bds;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReceiveRimService {

    private static final String ENTITY = "bds_expense_info";

    /** Keeps the bill (replacing what was kept for the same expenseId). */
    public void saveExpenseInfo(JSONObject bill) {
        String expenseId = bill.getString("expenseId");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "expenseid, expensenum, content",
                new QFilter[] {new QFilter("expenseid", "=", expenseId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("expenseid", expenseId);
        }
        row.set("expensenum", bill.getString("expenseNum"));
        row.set("content", bill.toJSONString());
        SaveServiceHelper.save(row);
    }

    public void deleteExpenseInfo(JSONObject bill) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("expenseid", "=", bill.getString("expenseId"))});
    }
}
