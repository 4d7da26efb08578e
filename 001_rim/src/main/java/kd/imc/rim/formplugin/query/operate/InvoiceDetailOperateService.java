/*
 * Opens the detail-line list for the selected invoices in a new main tab, filtered by their serial
 * numbers. The selection must resolve to exactly one invoice type, and that type must be among
 * InputInvoiceTypeEnum.getDetialType(). Otherwise a notice is shown and nothing opens.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查看发票明细：以明细方式打开所选发票的发票明细列表，所选发票须为同一种有明细的发票类型
 */
public class InvoiceDetailOperateService extends InvoiceOperateService {

    public InvoiceDetailOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无查看发票明细权限", "InvoiceDetailOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceDetailOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // This is a read-only query of the selected ids, fetching only what the checks and the
        // filter need.
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type",
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
        Set<Long> types = new HashSet<>(4);
        List<String> serialNos = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            // Collecting types in a set reduces any number of invoices to their distinct types.
            // Two special invoices and one ordinary invoice give a size of 2.
            types.add(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
            serialNos.add(invoice.getString("serial_no"));
        }
        // A size of 0 happens when none of the selected ids is found, and it gets the same notice
        // as mixed types.
        if (types.size() != 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择同一种发票类型的发票查看明细", "InvoiceDetailOperateService_2", "imc-rim-formplugin"), 2000);
            return;
        }
        Long invoiceType = types.iterator().next();
        // The type is mapped back to the enum and looked up among the types that have detail
        // lines.
        if (!Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(InputInvoiceTypeEnum.getInvoiceType(invoiceType))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票类型没有发票明细", "InvoiceDetailOperateService_3", "imc-rim-formplugin"), 2000);
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_invoice_query_detail");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The detail list is filtered by serial number, not by invoice id.
        listFilterParameter.setFilter(new QFilter("serial_no", "in", serialNos));
        showParameter.setListFilterParameter(listFilterParameter);
        // The single invoice type is passed on to the detail list.
        showParameter.setCustomParam("invoicetype", invoiceType);
        // Opened as detail rows, so the detail list sets no default org.
        showParameter.setCustomParam("serialDetail", "true");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(showParameter);
    }
}
