/*
 * Shows the invoices linked to one expense record in an entry grid and keeps that record's invoice
 * and original-invoice counts in step with them. After the form is created, the pkId passed by the
 * caller drives loadInvoice. loadInvoice follows rim_expense to rim_expense_relation to
 * rim_invoice and fills one grid row per invoice. When the counts differ from the stored ones, it
 * writes back the counts and original_state. The grid's own column keys decide which invoice
 * fields are queried, and clicking a row opens that invoice's detail by serial number.
 */
package kd.imc.rim.formplugin.expense;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

/**
 * 报销单发票查看页面
 *
 */
public class ExpenseSignDetailPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes this plugin's entryRowClick run for clicks on the invoice grid.
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // pkId arrives as an untyped custom parameter and is normalized through a decimal to a
        // long. Only a positive id triggers loading, so a form opened without an expense stays
        // empty.
        Long pkId = BigDecimalUtil.transDecimal(map.get("pkId")).longValue();
        if (pkId > 0) {
            loadInvoice(pkId);
        }
    }

    private void loadInvoice(Long expenseId) {
        QFilter filete = new QFilter("id", "=", expenseId);
        DynamicObject expense = QueryServiceHelper.queryOne("rim_expense", "id,expense_id,expense_num,resource,entityid,invoice_count,sign_count", filete.toArray());
        if (expense != null) {
            // Relations must match on all three of expense_id, entityid and resource. A relation
            // row that agrees on only some of them is not picked up.
            QFilter filete1 = new QFilter("expense_id", "=", expense.get("expense_id"));
            QFilter filete2 = new QFilter("entityid", "=", expense.get("entityid"));
            QFilter filete3 = new QFilter("resource", "=", expense.get("resource"));
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{filete1, filete2, filete3});
            List<String> list = new ArrayList<>(collect.size());
            collect.forEach(obj -> {
                list.add(obj.getString("serial_no"));
            });
            // With no related serial numbers, nothing is loaded and the stored counts are left as
            // they are.
            if (!list.isEmpty()) {
                // Column keys double as rim_invoice field names. Every non-operation column in the
                // grid must therefore exist on rim_invoice for the query and the setValue calls
                // below to line up.
                List<String> invoiceFieldList = getFields();
                QFilter fileteinvoice = new QFilter("serial_no", "in", list);
                String fields = invoiceFieldList.stream().collect(Collectors.joining(","));
                DynamicObjectCollection invoiceList = QueryServiceHelper.query("rim_invoice", fields, fileteinvoice.toArray());
                // Existing rows are cleared first, so a repeated load does not append to an old
                // list.
                this.getModel().deleteEntryData("entryentity");
                int singCount = 0;
                for (DynamicObject obj : invoiceList) {
                    int row = this.getModel().createNewEntryRow("entryentity");
                    for (String field : invoiceFieldList) {
                        this.getModel().setValue(field, obj.get(field), row);
                    }
                    // An invoice counts as having its original only when original_state is exactly
                    // "1".
                    if ("1".equals(obj.getString("original_state"))) {
                        singCount++;
                    }
                }
                // The expense is written only when a count changed. Example: with 4 invoices and 3
                // originals, stored counts of 4 and 2 give sign_count 3 and original_state "2". If
                // all 4 had originals the state would be "1"; with none it would be "0".
                if (expense.getInt("invoice_count") != invoiceList.size() || expense.getInt("sign_count") != singCount) {
                    // A new object carrying only the id and the recomputed fields is passed to
                    // update; the full record is not reloaded.
                    DynamicObject upate = BusinessDataServiceHelper.newDynamicObject("rim_expense");
                    upate.set("id", expenseId);
                    upate.set("invoice_count", invoiceList.size());
                    //原始票的数量
                    upate.set("sign_count", singCount);
                    if (singCount > 0) {
                        //已填写所有原始票
                        if (singCount == invoiceList.size()) {
                            upate.set("original_state", "1");
                        } else {
                            //已填写部分原始票
                            upate.set("original_state", "2");
                        }
                    } else {
                        //未填写原始票
                        upate.set("original_state", "0");
                    }
                    SaveServiceHelper.update(upate);
                }
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // serial_no must be one of the grid columns, since it is both queried through getFields
        // and read here.
        String serialNo = (String) this.getModel().getValue("serial_no", row);
        OpenInvoiceDetailService.openEditViewBySerialNo(this, serialNo);
    }

    private List<String> getFields() {
        EntryGrid grid = this.getView().getControl("entryentity");
        List<Control> controlList = grid.getControls();
        List<String> list = new ArrayList<>(controlList.size());
        for (Control control : controlList) {
            // Operation columns are skipped because they are not fields to query from rim_invoice.
            if (control instanceof OperationColumn) {
                continue;
            }
            list.add(control.getKey());
        }
        return list;
    }

}
