/*
 * Handles a small operation form. Pressing check, del or cancel returns a map to the parent with
 * the pressed key and the invoices, row and isFilter values the form was opened with, then closes
 * the form.
 */
package kd.imc.rim.formplugin.h5;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class H5OperatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"check", "del", "cancel"});

    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoices = parentCustomParams.get("invoices");
        Object row = parentCustomParams.get("row");
        boolean isFilter = false;
        // isFilter stays false when the parameter is missing (unboxing null) or is not a Boolean,
        // because both exceptions are caught.
        try {
            isFilter = (boolean) parentCustomParams.get("isFilter");
        } catch (Exception e) {
            // 参数缺失或类型不符时按 false 处理
        }
        String key = ((Control) evt.getSource()).getKey();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("operate", key);
        customParams.put("row", row);
        customParams.put("invoices", invoices);
        customParams.put("isFilter", isFilter);
        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }
}
