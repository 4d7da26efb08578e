/*
 * Pushes JSON payloads into a CustomControl on a form so that client-side script can react. One
 * helper sends a close-callback URL with an open type; the other sends push events, adding the
 * script and API URL read from the rim_fpzs configuration. Each payload carries the view's pageId
 * and the current time in milliseconds. Both helpers return silently when the plugin or control
 * key is missing, and they swallow the exceptions they catch.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenCloseCallBackUrlUtils {
	public static void openCloseCallBackUrl(AbstractFormPlugin plugin, String controlKey, Map<String, Object> customParam) {
        if (plugin == null || StringUtils.isEmpty(controlKey) || customParam == null) {
            return;
        }
        try {
            String closedCallBackUrl = null;
            String openType = (String) customParam.get("openType");
            // Open type "2" needs no URL, so url is sent as null. For any other value, a blank
            // closedCallBackUrl aborts, a missing openType defaults to "1", and the URL is UTF-8
            // decoded, e.g. "a%2Fb" becomes "a/b".
            if(!"2".equals(openType)){
            	closedCallBackUrl = (String) customParam.get("closedCallBackUrl");
            	if (StringUtils.isBlank(closedCallBackUrl)) {
            		return;
            	}
            	if (StringUtils.isEmpty(openType)) {
                    openType = "1";
                }
                closedCallBackUrl = URLDecoder.decode(closedCallBackUrl, StandardCharsets.UTF_8.name());
            }
            // The control found under controlKey must be a CustomControl; only the decoding
            // exception is caught here.
            CustomControl customControl = (CustomControl) plugin.getControl(controlKey);
            JSONObject map = new JSONObject();
            map.put("pageId", plugin.getView().getPageId());
            map.put("url", closedCallBackUrl);
            map.put("openType", openType);
            // The timestamp makes each payload differ from an earlier one that has the same other
            // fields.
            map.put("time", System.currentTimeMillis());
            customControl.setData(map);
        } catch (UnsupportedEncodingException e) {

        }
    }

	public static void pushDataToCustom(AbstractFormPlugin plugin, String controlKey, String linkKey, String pushMessage){
		// Fixes the event key to "pushData".
		operateThirdCustomJs(plugin, controlKey, linkKey, pushMessage, "pushData");
	}
	
	public static void operateThirdCustomJs(AbstractFormPlugin plugin, String controlKey, String eventKey){
		// Overload for events that need no link key or message; both are sent as empty strings.
		operateThirdCustomJs(plugin, controlKey, "", "", eventKey);
	}
	
	public static void operateThirdCustomJs(AbstractFormPlugin plugin, String controlKey, String linkKey, String pushMessage, String eventKey){
        if (plugin == null || StringUtils.isEmpty(controlKey)) {
            return;
        }
        
        if(StringUtils.isEmpty(eventKey)){
        	// An empty event key falls back to "pushData".
        	eventKey = "pushData";
        }
        try {
        	// Without the rim_fpzs configuration, customPushJs and emApiUrl are sent as empty
        	// strings. Any exception in this block, including a failed cast, is swallowed.
        	Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
            String emApiUrl = "", pushjs = "";
            if(fpzsConfig != null) {
            	pushjs = fpzsConfig.get("customPushJs");
            	emApiUrl = fpzsConfig.get("emApiUrl");
            }
            CustomControl customControl =  (CustomControl) plugin.getControl(controlKey);
            JSONObject map = new JSONObject();
            map.put("pageId", plugin.getView().getPageId());
            map.put("customPushJs", pushjs);
            map.put("emApiUrl", emApiUrl);
            map.put("linkKey", linkKey);
            map.put("pushMessage", pushMessage);
            map.put("eventKey", eventKey);
            map.put("time", System.currentTimeMillis());
            customControl.setData(map);
        } catch (Exception e) {

        }
	}
}
