/*
 * Changes the deductible flag of invoices selected in a list through a modal form. operate checks
 * that rows are selected and that all of them share one invoice type, stores the selection count
 * in the page cache, and opens rim_modify_deduction_flag with the ids and that type.
 * closedCallBack reads what the form returns and shows either a success notice or a summary of
 * successes and failures derived from the cached count, then clears and refreshes the list. The
 * two methods are linked only by that page cache entry and the close callback key.
 */
package kd.imc.rim.formplugin.query.operate;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Instances are built per operation key and keep the key in type and the form plugin in plugin,
 * both inherited from InvoiceOperateService.
 */
public class ModifyDeductionFlagService extends InvoiceOperateService {

    public ModifyDeductionFlagService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Does nothing for any other key.
        if ("modify_deduction_flag".equals(type)) {
            // The casts assume the plugin is a list plugin whose view is a list view; any other
            // plugin type would throw ClassCastException.
            AbstractListPlugin listplugin = (AbstractListPlugin) plugin;
            IListView listView = (IListView) listplugin.getView();
            ListSelectedRowCollection selectCollection = listView.getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            // The count is cached as a string so closedCallBack, which runs after the modal
            // closes, can derive the success count; for example 5 selected ids store "5".
            plugin.getPageCache().put("operateSum", invoiceIds.length + "");
            DynamicObjectCollection invoiceObjArr = QueryServiceHelper.query("rim_invoice", "invoice_type", new QFilter[]{new QFilter("id", "in", invoiceIds)});
            // distinct() collapses repeated types, so selected types 4, 4 and 10 give two entries
            // and the operation is refused below.
            long[] invoiceTypeArr = invoiceObjArr.stream().mapToLong(m -> m.getLong("invoice_type")).distinct().toArray();
            if (invoiceTypeArr.length > 1) {
                plugin.getView().showTipNotification(ResManager.loadKDString("所选发票有多种发票类型，单次操作只支持同一种发票类型，请重新选择",
                        "ModifyDeductionFlagService_0", "imc-rim-formplugin"), 2000);
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_modify_deduction_flag");
            showParameter.setParentPageId(plugin.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback uses type as its action id and the list plugin as receiver, so
            // the modal's return data comes back tagged with this key.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
            param.put("ids", invoiceIds);
            // Only one type survives the check above, so element 0 is the type shared by every
            // selected invoice.
            param.put("invoiceType", invoiceTypeArr[0]);
            showParameter.setCustomParam("param", param);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            // 如果返回的值为空，说明关闭弹窗了，直接return
            return;
        }
        // A String return means every invoice was changed, so only a success notice is shown.
        if (returnData instanceof String) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceVouchListPlugin_1", "imc-rim-formplugin"), 2000);
        } else {
            // Otherwise the form returns the identifiers of invoices that could not be changed,
            // and each gets one line with the reason text.
            List<String> cannotModifyList = (List<String>) returnData;
            StringBuilder message = new StringBuilder();
            // 异常信息提示
            if (cannotModifyList.size() > 0) {
                for (String invoiceCodeNo : cannotModifyList) {
                    message.append(invoiceCodeNo).append(ResManager.loadKDString("状态非未勾选或者发票状态非正常或部分红冲，不允许修改是否可抵扣标识",
                            "ModifyDeductionFlagService_2", "imc-rim-formplugin")).append(ViewUtil.LINE_SEPARATOR);
                }
            }
            String operateSum = (String) plugin.getPageCache().get("operateSum");
            // Successes are the cached total minus the failures: with "5" cached and 2 identifiers
            // returned, the summary reports 3 succeeded and 2 failed.
            int sum = Integer.parseInt(operateSum);
            // 批量消息结果提示
            ViewUtil.showMessage(plugin, ResManager.loadKDString("修改是否可抵扣", "ModifyDeductionFlagService_1", "imc-rim-formplugin"),
                    message.toString(), sum - cannotModifyList.size(), cannotModifyList.size());
        }
        // Runs for both outcomes so the grid drops the old selection and reloads the changed
        // flags.
        BillList billlist = (BillList) plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

}
