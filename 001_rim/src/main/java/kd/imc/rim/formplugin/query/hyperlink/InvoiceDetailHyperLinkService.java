package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票号码、价税合计、序号、电子客票号链接及行双击：打开发票预览
 */
public class InvoiceDetailHyperLinkService extends InvoiceOperateService {

    public InvoiceDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        if (listSelectedRow == null) {
            return;
        }
        // The list key must be a Long; any other key type makes this cast throw.
        OpenInvoiceDetailService.openEditViewByMainId(plugin, (Long) listSelectedRow.getPrimaryKeyValue());
    }
}
