/*
 * Handles the back action on the mobile home page. The custom params are read and the cached
 * selection is cleared, then the page either hands off to the close-callback URL helper or closes
 * its own view.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 首页返回：清空已选的发票和附件，有回调地址(或openType为2)时打开回调地址，否则关闭首页
 */
public class BackOperateService extends AbstractOperateService {

    public BackOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = getCustomParams();
        // The cache is cleared before the branch, so the selection is dropped on both paths.
        clearCache();
        String closedCallBackUrl = (String) customParams.get("closedCallBackUrl");
        // openType is compared with the string "2"; a numeric 2 in the params does not match.
        if (StringUtils.isNotEmpty(closedCallBackUrl) || "2".equals(customParams.get("openType"))) {
            OpenCloseCallBackUrlUtils.openCloseCallBackUrl(plugin, "custom_open_url", customParams);
        } else {
            plugin.getView().close();
        }
    }
}
