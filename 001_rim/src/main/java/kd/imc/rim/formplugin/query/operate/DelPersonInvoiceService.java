/*
 * Removes the current user from the collector entries of the selected invoices after a
 * confirmation, and leaves the invoices themselves in place. operate checks the selection and
 * opens a Yes/No delete confirmation whose callback carries type. confirmCallBack then reads the
 * selection again and loads each invoice in full. It deletes only the collector rows whose user
 * matches the logged-in user, then refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除个人发票
 */
public class DelPersonInvoiceService extends InvoiceOperateService {

    public DelPersonInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Does nothing for any type other than "delete_person_invoice".
        if ("delete_person_invoice".equals(type)) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "DelPersonInvoiceService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // Relabels the No and Yes buttons; a capacity of 2 fits the two entries.
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "DelPersonInvoiceService_1", "imc-rim-formplugin", new Object[0]));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DelPersonInvoiceService_2", "imc-rim-formplugin", new Object[0]));
            plugin.getView().showConfirm(ResManager.loadKDString("删除后发票将不属于当前用户，是否确认删除？", "DelPersonInvoiceService_3", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(type), confirmBtnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes leaves the data unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again rather than carried over from operate, so the rows used
            // are those selected when the user confirms.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            // Loads the full invoice type so that the collect_user_entry rows and their types are
            // available.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds, EntityMetadataCache.getDataEntityType("rim_invoice"));
            for (DynamicObject invoice : invoices) {
                DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                for (DynamicObject user : users) {
                    DynamicObject collect_user = user.getDynamicObject("collect_user");
                    // Compares the user's primary key, as text, with the request's user id. Rows
                    // with no user or with another user are kept, and each matching row is deleted
                    // by its own call.
                    if (collect_user != null && RequestContext.get().getUserId().equals(collect_user.getPkValue() + "")) {
                        DeleteServiceHelper.delete(user.getDynamicObjectType(), new Object[]{user.getPkValue()});
                    }
                }
            }
            // The success tip shows even when no entry matched the current user.
            plugin.getView().showSuccessNotification(ResManager.loadKDString("发票删除成功", "DelPersonInvoiceService_4", "imc-rim-formplugin", new Object[0]));
            // Clears the selection and reloads the rows after the deletions.
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

}
