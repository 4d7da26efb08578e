/*
 * Sets one tag text on every selected invoice. operate checks the permission and the selection,
 * preloads the current tag only when exactly one invoice is selected, and opens the
 * rim_invoice_tag dialog. closedCallBack receives the dialog's text, trims it and cuts it to 50
 * characters. It then writes the same tag and a new modifytime to every selected invoice, saves
 * them, logs the change by serial number and refreshes the list.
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
 * 维护标注：为所选发票填写标注(最长50字)，只选一张时带出原标注
 */
public class EditTagOperateService extends InvoiceOperateService {

    /**
     * This is a character count (String.length), not a byte count.
     */
    private static final int TAG_MAX_LENGTH = 50;

    public EditTagOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无维护标注权限", "EditTagOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "EditTagOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(2);
        // With several invoices there is no single tag to show, so the dialog opens empty.
        if (selectCollection.size() == 1) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,tag",
                    new QFilter[]{new QFilter("id", "=", selectCollection.getPrimaryKeyValues()[0])});
            // An id that is no longer found just leaves the dialog empty.
            if (invoice != null) {
                customParams.put("tag", invoice.getString("tag"));
            }
        }
        ViewUtil.openDialog(plugin, getItemName(type), customParams, "rim_invoice_tag", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the dialog without confirming changes nothing; an empty text clears the tag.
        if (returnData == null) {
            return;
        }
        // The dialog may return a Map with key "tag" or any other object, which is converted with
        // String.valueOf. A Map without "tag" gives null, which trimToEmpty turns into "".
        String tag = returnData instanceof Map ? (String) ((Map<?, ?>) returnData).get("tag") : String.valueOf(returnData);
        tag = StringUtils.trimToEmpty(tag);
        // For example, a 60-character text keeps only its first 50 characters. Surrounding spaces
        // were already trimmed and do not count.
        if (tag.length() > TAG_MAX_LENGTH) {
            tag = tag.substring(0, TAG_MAX_LENGTH);
        }
        // The selection is read at close time, and an empty selection writes nothing.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            return;
        }
        // Full business objects are loaded rather than queried, because they are changed and saved
        // back.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,tag,modifytime",
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
        List<String> serialNos = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            invoice.set("tag", tag);
            // Each invoice is stamped with its own new Date, so times can differ slightly within
            // the batch.
            invoice.set("modifytime", new Date());
            serialNos.add(invoice.getString("serial_no"));
        }
        // The save happens before the log, and every serial number is logged under type "tag" with
        // the same final text.
        SaveServiceHelper.save(invoices);
        InvoiceLog.insert("tag", serialNos, tag);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EditTagOperateService_2", "imc-rim-formplugin"), 2000);
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
