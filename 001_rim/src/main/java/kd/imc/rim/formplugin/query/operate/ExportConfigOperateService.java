/*
 * Opens the export-template settings dialog for the current query page, passing along the page's
 * query type and invoice type. Access is granted if the user holds either export permission.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 设置导出模板：打开当前查询页(查询类型、发票类型)的发票导出设置
 */
public class ExportConfigOperateService extends InvoiceOperateService {

    public ExportConfigOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Export config is offered with the export button, so it follows the export permissions.
        if (!checkPermission(OPERATE_TYPE_EXPORT) && !checkPermission(OPERATE_TYPE_EXPORT_HEAD)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无导出发票权限", "ExportConfigOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // Both values are copied from the page's own custom parameters. A parameter the page lacks
        // is passed as null.
        Map<String, Object> parentParams = plugin.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("querytype", parentParams.get("querytype"));
        customParams.put("invoicetype", parentParams.get("invoicetype"));
        ViewUtil.openDialog(plugin, getItemName(type), customParams, "rim_export_config", type);
    }
}
