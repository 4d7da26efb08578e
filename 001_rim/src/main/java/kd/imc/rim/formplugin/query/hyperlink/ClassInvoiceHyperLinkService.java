/*
 * Re-tags a single invoice from a list hyperlink. operate loads the row's current tag ids, stores
 * the row id in the page cache and opens the tag picker with those ids pre-checked. closedCallBack
 * takes the id back out of the cache and reloads the invoice. It then replaces its tag collection
 * with the picked ids, saves it and refreshes the list. The two methods share only that cache
 * entry, so the callback does nothing unless operate ran first on the same page.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 标签列链接：为该行发票重新选择标签，打开时勾选发票现有标签
 */
public class ClassInvoiceHyperLinkService extends InvoiceOperateService {

    /**
     * This page-cache key carries the invoice id from operate to closedCallBack.
     */
    private static final String CACHE_INVOICE_ID = "class_hyperlink_invoice_id";

    public ClassInvoiceHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        if (listSelectedRow == null) {
            return;
        }
        Object mainId = listSelectedRow.getPrimaryKeyValue();
        // Only the id and mul_class fields are loaded, which is all the tag picker and the rewrite
        // need.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,mul_class",
                new QFilter[]{new QFilter("id", "=", mainId)});
        if (invoice == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票已删除", "OpenInvoiceDetailService_0", "imc-rim-formplugin"));
            return;
        }
        JSONArray classIds = new JSONArray();
        for (DynamicObject mulClass : invoice.getDynamicObjectCollection("mul_class")) {
            // Each tag row's fbasedataid_id is the tag id; the ids are sent to the picker as a
            // JSON array string.
            classIds.add(mulClass.get("fbasedataid_id"));
        }
        Map<String, Object> customParams = new HashMap<>(4);
        // classUser passes the current user id to the picker.
        customParams.put("classId", classIds.toJSONString());
        customParams.put("classUser", RequestContext.get().getUserId());
        // The row is remembered in the page cache for the close callback.
        plugin.getPageCache().put(CACHE_INVOICE_ID, String.valueOf(mainId));
        ViewUtil.openDialog(plugin, getItemName(OPERATE_TYPE_CLASS_INVOICE), customParams, "rim_inv_class_select", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String mainId = plugin.getPageCache().get(CACHE_INVOICE_ID);
        // The entry is removed before the checks, so a stale id cannot be used by a later close.
        plugin.getPageCache().remove(CACHE_INVOICE_ID);
        if (returnData == null || StringUtils.isEmpty(mainId)) {
            return;
        }
        // A null classId array ends the callback, but an empty array goes on and clears every tag
        // from the invoice.
        JSONArray classArr = JSONObject.parseObject(String.valueOf(returnData)).getJSONArray("classId");
        if (classArr == null) {
            return;
        }
        // The invoice is reloaded rather than reused, since it may have been deleted while the
        // picker was open.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,mul_class",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(mainId))});
        if (invoice == null) {
            return;
        }
        DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
        mulClass.clear();
        // The LinkedHashSet drops repeated ids and keeps their first order; for example, picked
        // ids 3, 5, 3 become two rows, 3 then 5.
        for (Object classId : new LinkedHashSet<>(classArr)) {
            mulClass.addNew().set("fbasedataid_id", classId);
        }
        // The list is refreshed after the save so the tag column shows the new values.
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        BillList billlist = plugin.getControl("billlistap");
        billlist.refresh();
    }
}
