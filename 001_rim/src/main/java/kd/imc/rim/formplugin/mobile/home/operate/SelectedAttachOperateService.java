/*
 * Opens a floating form that lists the attachments selected on the index page. It reads the JSON
 * array cached under the index page id plus "cache_selected_attach" and passes it as "data", along
 * with the page's custom params and an event code for this page.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CacheHelper;

public class SelectedAttachOperateService extends AbstractOperateService
{
    public SelectedAttachOperateService(String type, AbstractFormPlugin plugin)
    {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        String indexPageId = (String) getCustomParams().get("indexPageId");
        String attachIds = CacheHelper.get(indexPageId + "cache_selected_attach");
        // An absent value or an empty array "[]" means nothing is selected, so no form opens.
        if(StringUtils.isEmpty(attachIds) || "[]".equals(attachIds)){
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        customParams.put("data", JSONObject.parseArray(attachIds));
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_attach_selected_mobil");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        plugin.getView().showForm(showParameter);
    }
}
