/*
 * Deletes the selected invoices from the list in two steps. operate checks the permission for the
 * operation key and that rows are selected, then shows a Yes/No confirm box keyed by that
 * operation key. confirmCallBack acts only on Yes. It reloads the selected invoices and keeps back
 * any invoice whose expense_status is neither blank nor "1". It sends the remaining serial numbers
 * to FpzsService in one deleteInvoice call, reports success and failure counts, and then clears
 * and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 删除发票：确认后删除所选发票；已被单据使用(报销状态非未用)的发票不能删除
 */
public class DeleteOperateService extends InvoiceOperateService {

    /**
     * Stores the operation key and the host list plugin in the inherited fields. The key is used
     * for the permission check, the confirm callback id and the item name shown in the result.
     */
    public DeleteOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The permission check comes first, so a user without the right never gets the confirm
        // box.
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无删除发票权限", "DeleteOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // The host view is cast to a list view to read its selected rows, so this service only
        // works on a list page.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "DeleteOperateService_2", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DeleteOperateService_3", "imc-rim-formplugin"));
        // The callback listener's id is the operation key. The count fills %1$s, so with 3 rows
        // selected the box asks about 3 invoices.
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("确认删除所选的%1$s张发票吗？", "DeleteOperateService_4", "imc-rim-formplugin"),
                selectCollection.size()), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(type), btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // No, or closing the box any other way, leaves everything unchanged.
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // The selection is read again when the box closes, and an empty selection ends the
        // callback silently.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            return;
        }
        // This is a read-only query of the selected ids. An id that no longer exists is simply
        // missing and is counted neither as a success nor as a failure.
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_code,invoice_no,expense_status",
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
        List<String> serialNos = new ArrayList<>(invoices.size());
        StringBuilder message = new StringBuilder();
        int failNum = 0;
        for (DynamicObject invoice : invoices) {
            String expenseStatus = invoice.getString("expense_status");
            // Only unused invoices (status blank or "1") may be deleted.
            if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
                // For example, expense_status "2" counts as one failure and adds a line naming the
                // invoice by its code and number joined with "-".
                failNum++;
                message.append(String.format(ResManager.loadKDString("发票%1$s已被单据使用，不能删除", "DeleteOperateService_5", "imc-rim-formplugin"),
                        InvoiceConvertUtils.getInvoiceCodeAndNo(invoice.getString("invoice_code"), invoice.getString("invoice_no"), "-")))
                        .append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // The remote delete works by serial number, so only the serial_no of each deletable
            // invoice is kept.
            serialNos.add(invoice.getString("serial_no"));
        }
        // If every invoice is in use, the remote call is skipped and only the failures are
        // reported.
        if (!serialNos.isEmpty()) {
            Map<String, Object> result = new FpzsService().deleteInvoice(serialNos);
            JSONObject resultJson = new JSONObject(result);
            if (!ResultContant.isSuccess(resultJson)) {
                // A failed call fails the whole batch. With 5 selected, 2 in use and 3 sent,
                // failNum becomes 5, and clearing serialNos makes the success count 0.
                failNum += serialNos.size();
                message.append(resultJson.getString("description")).append(ViewUtil.LINE_SEPARATOR);
                serialNos.clear();
            }
        }
        // The success count is read after any clear, so it is either all invoices sent or zero.
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), serialNos.size(), failNum);
        BillList billlist = plugin.getControl("billlistap");
        // The selection is cleared before the refresh so that no rows stay checked once deleted
        // invoices drop out of the list.
        billlist.clearSelection();
        billlist.refresh();
    }
}
