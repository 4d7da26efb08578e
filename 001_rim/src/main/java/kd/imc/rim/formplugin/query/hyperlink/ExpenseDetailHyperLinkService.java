/*
 * Opens the bills linked to one invoice from a list hyperlink. The row's invoice is read for its
 * serial number, and the expense relation rows with that serial number are listed. Each relation
 * is matched to an expense bill by its expense id, entity and source, and the distinct bill ids
 * are collected. No bill gives a tip. One bill opens in view mode in a new tab. Several open as a
 * bill list filtered to those ids.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 单据编号链接：打开发票关联的单据，一张单据直接查看，多张单据以列表打开
 */
public class ExpenseDetailHyperLinkService extends InvoiceOperateService {

    public ExpenseDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        if (listSelectedRow == null) {
            return;
        }
        // Only the serial number is needed, since relations are keyed by it rather than by invoice
        // id.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no",
                new QFilter[]{new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue())});
        if (invoice == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票已删除", "OpenInvoiceDetailService_0", "imc-rim-formplugin"));
            return;
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation", "expense_id,entityid,resource",
                new QFilter[]{new QFilter("serial_no", "=", invoice.getString("serial_no"))});
        // A relation whose expense row is not found is skipped, so the list may end up shorter
        // than the relations.
        List<Object> expenseIds = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            // A bill is identified by its id together with its entity and source.
            QFilter filter = new QFilter("expense_id", "=", relation.getString("expense_id"))
                    .and(new QFilter("entityid", "=", relation.getString("entityid")))
                    .and(new QFilter("resource", "=", relation.getString("resource")));
            DynamicObject expense = QueryServiceHelper.queryOne("rim_expense", "id", new QFilter[]{filter});
            // Several relations can point to the same bill, so an id already in the list is not
            // added again.
            if (expense != null && !expenseIds.contains(expense.get("id"))) {
                expenseIds.add(expense.get("id"));
            }
        }
        if (expenseIds.isEmpty()) {
            // The tip stays for 2000 milliseconds.
            plugin.getView().showTipNotification(ResManager.loadKDString("没有关联的单据", "ExpenseDetailHyperLinkService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // For example, three relations that resolve to two distinct bills take the list branch,
        // while three that resolve to one bill open it directly.
        if (expenseIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("rim_expense");
            showParameter.setPkId(expenseIds.get(0));
            // The id is set both as the form's primary key and as a pkId custom param.
            showParameter.setCustomParam("pkId", expenseIds.get(0));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_expense");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The "in" filter limits the generic bos_list page to just the collected rim_expense
            // ids.
            listFilterParameter.setFilter(new QFilter("id", "in", expenseIds));
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }
}
