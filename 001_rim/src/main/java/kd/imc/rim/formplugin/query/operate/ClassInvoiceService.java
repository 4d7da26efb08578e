/*
 * Replaces the tags of the invoices chosen in the personal invoice folder. operate checks the
 * permission and the selection, then opens the tag picker with the current user. With exactly one
 * invoice, its existing tags are pre-checked. closedCallBack reads the picked tag ids and re-reads
 * the list's current selection. It loads those invoices, overwrites each one's tag collection with
 * the same picked set, saves all of them in one call and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维护标签：为个人票夹中所选发票选择标签，所选标签替换发票原有标签
 */
public class ClassInvoiceService extends InvoiceOperateService {

    public ClassInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The permission check comes first, so a user without it sees no selection prompt.
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无维护标签权限", "ClassInvoiceService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // The view is cast to IListView, so this service expects to run on a list page.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("classUser", RequestContext.get().getUserId());
        // With one invoice the tag page opens with that invoice's tags already checked.
        if (selectCollection.size() == 1) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,mul_class",
                    new QFilter[]{new QFilter("id", "=", selectCollection.getPrimaryKeyValues()[0])});
            // A deleted invoice leaves classId unset, and the picker opens with nothing checked.
            if (invoice != null) {
                JSONArray classIds = new JSONArray();
                for (DynamicObject mulClass : invoice.getDynamicObjectCollection("mul_class")) {
                    classIds.add(mulClass.get("fbasedataid_id"));
                }
                customParams.put("classId", classIds.toJSONString());
            }
        }
        // The dialog title comes from the operation type's item name, and type is passed along so
        // the close reaches this service.
        ViewUtil.openDialog(plugin, getItemName(type), customParams, "rim_inv_class_select", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return, as when the picker is closed without confirming, changes nothing.
        if (returnData == null) {
            return;
        }
        JSONObject classObj = JSONObject.parseObject(String.valueOf(returnData));
        JSONArray classArr = classObj.getJSONArray("classId");
        // An empty pick is refused, so this path never strips every tag from the invoices.
        if (classArr == null || classArr.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择标签", "ClassInvoiceService_2", "imc-rim-formplugin"), 2000);
            return;
        }
        // The selection is read again at close time, so rows changed while the picker was open are
        // what get updated.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,mul_class",
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
        // Duplicate ids are dropped once here, keeping the first order, and the same set is
        // written to every invoice; for example, picks 7, 7, 9 give each invoice tags 7 and 9.
        Set<Object> classIds = new LinkedHashSet<>(classArr);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
            // Clearing first makes the pick replace the old tags rather than add to them.
            mulClass.clear();
            for (Object classId : classIds) {
                DynamicObject classInfo = mulClass.addNew();
                classInfo.set("fbasedataid_id", classId);
            }
        }
        // All invoices are saved in a single call before the success tip and the list refresh.
        SaveServiceHelper.save(invoices);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin"), 2000);
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
