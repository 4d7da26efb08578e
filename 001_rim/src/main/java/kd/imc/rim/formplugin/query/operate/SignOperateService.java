/*
 * Signs or unsigns the invoices selected in the list. After the permission and selection checks,
 * it reads the serial_no of each selected id from rim_invoice and sends them to
 * InvoiceSignService.updateSignStatus, with signType "01" for OPERATE_TYPE_INVOICE_SIGN and "02"
 * for any other type. It then reports success or the returned description, and reloads the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.sign.InvoiceSignService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票签收/反签收：按操作类型对所选发票签收(01)或反签收(02)
 */
public class SignOperateService extends InvoiceOperateService {

    public SignOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        boolean isSign = OPERATE_TYPE_INVOICE_SIGN.equals(type);
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("无%1$s权限", "SignOperateService_0", "imc-rim-formplugin"),
                    getItemName(type)), 2000);
            return;
        }
        // The plugin's view must be a list view, since this cast fails on any other form.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "SignOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // Only serial numbers are sent, so a selected id with no rim_invoice row drops out of the
        // request.
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no",
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
        JSONArray invoiceData = new JSONArray();
        for (DynamicObject invoice : invoices) {
            JSONObject data = new JSONObject();
            data.put("serialNo", invoice.getString("serial_no"));
            invoiceData.add(data);
        }
        JSONObject param = new JSONObject();
        param.put("signType", isSign ? "01" : "02");
        param.put("invoiceData", invoiceData);
        Map<String, Object> result = new InvoiceSignService().updateSignStatus(param);
        // The service's map is wrapped as JSON so that ResultContant can test it; on failure, its
        // description field is shown.
        JSONObject resultJson = new JSONObject(result);
        if (ResultContant.isSuccess(resultJson)) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s成功", "SignOperateService_2", "imc-rim-formplugin"),
                    getItemName(type)), 2000);
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s失败：%2$s", "SignOperateService_3", "imc-rim-formplugin"),
                    getItemName(type), resultJson.getString("description")));
        }
        // The selection is cleared and the list reloaded whether or not signing succeeded, so the
        // rows are read again after the attempt.
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
