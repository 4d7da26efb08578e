/*
 * Dialog that hands a chosen invoice type back to its caller. When btnok is clicked, it reads
 * invoice_type: an empty value shows an error and keeps the dialog open, otherwise the value is
 * returned to the parent view and the dialog closes.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.StringUtils;

public class InvoiceGetFileTypePlugin extends LicenseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("btnok", source.getKey())) {
            String type = (String)this.getModel().getValue("invoice_type");
            if (StringUtils.isEmpty(type)) {
                this.getView().showErrorNotification(ResManager.loadKDString("选择导出的发票种类不能为空", "DownloadCenterHelper_6", "imc-rim-formplugin", new Object[0]));
            }else {
                this.getView().returnDataToParent(type);
                this.getView().close();
            }
        }
    }
}
