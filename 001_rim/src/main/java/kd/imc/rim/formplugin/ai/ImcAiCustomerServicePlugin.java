/*
 * Fills a custom front-end control with context for an AI customer service widget once the form's
 * data is bound. afterBindData takes the map built by getAiCustomerServiceData, adds the current
 * time and the page id, and hands it to the control keyed "aicustomcontrolap" when the form has
 * one. The map combines the app name and caption from the show parameter, the number of one
 * matching invoice permission's enterprise, the current user's phone, fixed init values and an env
 * value read from configuration.
 */
package kd.imc.rim.formplugin.ai;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class ImcAiCustomerServicePlugin extends AbstractFormPlugin {

    private static final String CUSTOMEVENTNAME = "aicustomcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> param = getAiCustomerServiceData();
        param.put("time", System.currentTimeMillis());
        param.put("pageId", this.getView().getPageId());
        CustomControl control = (CustomControl) this.getControl(CUSTOMEVENTNAME);
        if (control != null) {
            control.setData(param);
        }
    }

    /**
     *  获取配置数据
     * @return 参数
     */
    private Map<String, Object> getAiCustomerServiceData() {
        Map<String, Object> param = new HashMap<>(8);
        // Any failure while reading the app info or caption is swallowed, so appName or caption
        // can be missing while the rest of the map is still filled.
        try {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            AppInfo appInfo = AppMetadataCache.getAppInfo(formShowParameter.getAppId());
            param.put("appName", appInfo.getName().getLocaleValue());
            String caption = formShowParameter.getCaption();
            // A blank caption from the show parameter falls back to the form config's caption in
            // the current locale.
            if (StringUtils.isBlank(caption)) {
                caption = formShowParameter.getFormConfig().getCaption().getLocaleValue();
            }
            param.put("caption", caption);
        } catch (Exception ignored) {}
        // 组织税号
        QFilter qFilter =  new QFilter("authstate", "=", "1")
                .and("servergroup", "=", "1");
        // Only permissions with authstate "1" and servergroup "1" qualify; when none matches,
        // taxNo is left out of the map.
        DynamicObject permisson = QueryServiceHelper.queryOne("bdm_invoice_permission", "epinfo.number", qFilter.toArray());
        if (permisson != null) {
            param.put("taxNo", permisson.getString("epinfo.number"));
        }
        // This runs outside the try block, so a user id that does not parse as a long throws out
        // of afterBindData.
        Map<String,Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId()));
        param.put("phone", userInfo.get("phone"));
        param.put("errCode", "0000");
        param.put("eventKey", "init");
        param.put("version", "CONSTELLATION");
        param.put("env", ImcConfigUtil.getValue("aiCustomService", "env"));
        return param;
    }
}
