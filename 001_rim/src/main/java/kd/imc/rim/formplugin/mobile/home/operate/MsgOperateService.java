/*
 * Opens the SMS collection form rim_mobile_msg_collect as a floating form. It passes the custom
 * parameters with the event code for the current page added. No closedCallBack is overridden here,
 * so closing the form gets only the parent class's handling.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * 短信采集
 */
public class MsgOperateService extends AbstractOperateService {

    public MsgOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());

        showParameter.setCustomParams(customParams);
        String formId = "rim_mobile_msg_collect";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The callback is keyed by the type set in the constructor, which ties the close event
        // back to this service.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
