/*
 * Maintains posting (voucher) information for the selected invoices in up to three steps. operate
 * checks permission and selection and hands the ids to OpenVoucherDetailService.openAddVouch. If
 * that raises a confirm, confirmCallBack opens rim_add_vouch with the serials cached under
 * add_vouch_serials. closedCallBack then takes the dialog's map, writes it with updateVouch,
 * clears the cached keys and reloads the list, so the add_vouch_serials page cache entry links the
 * steps.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 维护入账信息：为所选发票手工维护凭证(入账)信息；已入账的发票须确认后才能修改
 */
public class VouchOperateService extends InvoiceOperateService {

    public VouchOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无维护入账信息权限", "VouchOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "VouchOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        OpenVoucherDetailService.openAddVouch(plugin, type, selectCollection.getPrimaryKeyValues());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The confirm is raised by openAddVouch for invoices already posted; the serials it cached
        // are edited once the user agrees.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String serials = plugin.getPageCache().get("add_vouch_serials");
            // No cached serials means there is nothing to edit, so the dialog is not opened even
            // after Yes.
            if (StringUtils.isEmpty(serials)) {
                return;
            }
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("serials", serials);
            ViewUtil.openDialog(plugin, null, customParams, "rim_add_vouch", type);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A return value that is not a Map, null included, ends here without writing anything.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        // When the dialog returns no serials, the cached ones are used, so updateVouch works on
        // the invoices the earlier step stored.
        if (data.get("serials") == null) {
            data.put("serials", plugin.getPageCache().get("add_vouch_serials"));
        }
        OpenVoucherDetailService.updateVouch(data);
        // Both cache keys are cleared after the update so that a later maintenance does not pick
        // up stale serials.
        plugin.getPageCache().remove("add_vouch_serials");
        plugin.getPageCache().remove("is_vouch_serials");
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "VouchOperateService_2", "imc-rim-formplugin"), 2000);
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
