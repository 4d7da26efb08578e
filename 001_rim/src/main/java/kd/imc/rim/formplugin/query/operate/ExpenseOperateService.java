/*
 * Lets the user set the expense status of selected invoices by hand, but only for invoices not
 * linked to a bill. operate refuses the whole selection and lists the offenders if any invoice has
 * an expense_num. Otherwise it opens the rim_expense_status_edit dialog, preloaded when exactly
 * one invoice is selected. closedCallBack reloads the invoices, sets the chosen status and
 * modifytime on those still unlinked, saves and logs them, and reports the counts. Both steps load
 * through loadInvoices.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 维护报销状态：手工修改所选发票的企业报销状态，已关联单据的发票状态由单据维护，不允许手工修改
 */
public class ExpenseOperateService extends InvoiceOperateService {

    public ExpenseOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无维护报销状态权限", "ExpenseOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ExpenseOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObject[] invoices = loadInvoices(selectCollection);
        StringBuilder message = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            // A non-empty expense_num marks an invoice tied to a bill. Each one adds a line with
            // its invoice number and bill number.
            if (StringUtils.isNotEmpty(invoice.getString("expense_num"))) {
                message.append(String.format(ResManager.loadKDString("发票%1$s已关联单据%2$s，报销状态由单据维护", "ExpenseOperateService_2", "imc-rim-formplugin"),
                        invoice.getString("invoice_no"), invoice.getString("expense_num"))).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // A single linked invoice blocks the dialog for the whole selection, and the user must
        // deselect it first.
        if (message.length() > 0) {
            ViewUtil.showMessage(plugin, message.toString());
            return;
        }
        Map<String, Object> customParams = new HashMap<>(2);
        // With one invoice the dialog starts from its current status.
        if (invoices.length == 1) {
            customParams.put("expense_status", invoices[0].getString("expense_status"));
        }
        ViewUtil.openDialog(plugin, getItemName(type), customParams, "rim_expense_status_edit", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // The status comes from the Map key "expense_status", or from String.valueOf of any other
        // return value.
        String expenseStatus = returnData instanceof Map ? (String) ((Map<?, ?>) returnData).get("expense_status") : String.valueOf(returnData);
        // Unlike the tag dialog, a blank status changes nothing rather than clearing the field.
        if (StringUtils.isBlank(expenseStatus)) {
            return;
        }
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            return;
        }
        // The invoices are reloaded instead of reusing those from operate, so links made while the
        // dialog was open are seen.
        DynamicObject[] invoices = loadInvoices(selectCollection);
        List<DynamicObject> updateList = new ArrayList<>(invoices.length);
        List<String> serialNos = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            // Invoices linked to a bill meanwhile are left to the bill.
            if (StringUtils.isNotEmpty(invoice.getString("expense_num"))) {
                continue;
            }
            invoice.set("expense_status", expenseStatus);
            invoice.set("modifytime", new Date());
            updateList.add(invoice);
            serialNos.add(invoice.getString("serial_no"));
        }
        if (!updateList.isEmpty()) {
            // Only the changed invoices are saved and logged. The log text is "expense_status:"
            // followed by the value, for example "expense_status:2".
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            InvoiceLog.insert(InvoiceLog.LOG_TYPE_EXPENSE, serialNos, "expense_status:" + expenseStatus);
        }
        // Skipped invoices count as failures. For example, 4 loaded with 1 linked reports 3
        // successes and 1 failure, with no detail message.
        ViewUtil.showMessage(plugin, getItemName(type), "", updateList.size(), invoices.length - updateList.size());
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * The loaded fields include expense_num for the link check, and expense_status and modifytime
     * so they can be set and saved.
     */
    private DynamicObject[] loadInvoices(ListSelectedRowCollection selectCollection) {
        return BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,invoice_no,expense_status,expense_num,modifytime",
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
    }
}
