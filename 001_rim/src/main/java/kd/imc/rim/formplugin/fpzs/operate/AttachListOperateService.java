/*
 * Opens the attachment list as a modal picker and imports the chosen attachments into the
 * assistant. operate passes the cached user and the event code and sets operate_attach_person as
 * the callback id, which the main page passes to newInstance unchanged. closedCallBack queries the
 * selected attachments, caches them as JSON under the page id and redraws the grid from the page's
 * invoice cache.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 从当前用户的附件中选择附件，导入到发票助手的附件列表
 */
public class AttachListOperateService extends FpzsOperateService {

    /**
     * This callback id is not in the main page's child form map, so it reaches newInstance as it
     * stands.
     */
    private static final String CALLBACK_KEY = "operate_attach_person";

    public AttachListOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> fpzsParams = FpzsMainService.getCustomParam(plugin.getView().getPageId());
        Map<String, Object> customParams = new HashMap<>(4);
        // Without cached assistant parameters, the picker opens with only the event code.
        if (fpzsParams != null) {
            customParams.put("rim_user", fpzsParams.get("rim_user"));
        }
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_attach");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_KEY));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Any return value other than a map, including null, leaves the page unchanged.
        if (!(returnData instanceof Map)) {
            return;
        }
        Object attachIds = ((Map<?, ?>) returnData).get("attachIds");
        // attachIds must be an Object array; a list or any other type counts as no selection.
        List<Object> ids = attachIds instanceof Object[] ? Arrays.asList((Object[]) attachIds) : null;
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObjectCollection attaches = QueryServiceHelper.query("rim_attach",
                "id,attach_no,attach_name,original_name,file_extension,attach_type,attach_category,attach_url,remark,create_time", new QFilter[]{new QFilter("id", "in", ids)});
        // Each row becomes a map keyed by the selected fields before it is serialised.
        List<Map<String, Object>> attachList = DynamicObjectUtil.dynamicObjectColletction2ListMap(attaches);
        String pageId = plugin.getView().getPageId();
        // The list is stored under the page id as a JSON string before the grid refresh runs.
        FpzsMainService.cacheAttachList(pageId, SerializationUtils.toJsonString(attachList));
        FpzsMainService.updateInvoiceGrid(plugin, FpzsMainService.getInvoiceDataCache(pageId));
    }
}
