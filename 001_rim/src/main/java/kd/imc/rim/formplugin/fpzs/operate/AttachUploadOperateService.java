/*
 * Opens the attachment upload form as a modal dialog. operate is the entry point: it passes the
 * host page's event code to the dialog and registers a close callback on the host plugin with
 * action id rim_attach_upload. This class's own closedCallBack does nothing.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

public class AttachUploadOperateService extends FpzsOperateService {

    /**
     * Stores the host plugin in the inherited field; showAttachUpload needs it for the view and
     * the page id.
     */
    public AttachUploadOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }


    @Override
    public void operate() {
        showAttachUpload();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * 上传附件文件
     */
    private void showAttachUpload() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attach_upload");
        Map<String, Object> customParams = new HashMap<>(8);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_attach_upload");
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }


}
