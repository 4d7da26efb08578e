/*
 * Opens the QR-code invoice collection dialog after preparing the socket channel that the dialog
 * will listen on. operate reads the page's custom parameters and picks an org: the parameter's
 * orgId if it is positive, otherwise the request's org. It then picks a channel: cloudhub by
 * default, or weixin when the org's config has qrcode_type "2". For cloudhub it starts an ERP web
 * socket keyed by "fpzs" plus the page id; for weixin, startAwsWebSocket creates or reuses a link
 * key held in the page cache. The resulting linkKey and sourceType go to the modal rim_fpzs_qrcode
 * form, whose close callback returns to the plugin under that form id.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class QrCodeOperateService extends FpzsOperateService {

    public QrCodeOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        String pageId = plugin.getView().getPageId();
        Map<String, Object> custparam = FpzsMainService.getCustomParam(pageId);
        plugin.getPageCache().get("operate_type");
        String billType = (String) custparam.get("billType");
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        // Only a positive org id from the custom parameters replaces the logged-in org, so a zero
        // value keeps the request's org.
        long org = BigDecimalUtil.transDecimal(custparam.get("orgId")).longValue();
        if (org > 0) {
            orgId = org;
        }
        // Stays cloudhub when there is no config object or when qrcode_type is anything other than
        // "2".
        String qrType = "cloudhub";// cloudhub, weixin
        DynamicObject configObj = FpzsMainService.getConfigObj(billType, orgId);
        if (configObj != null) {
            String qrcodeType = configObj.getString("qrcode_type");// 0，1：云枢，2：微信
            if ("2".equals(qrcodeType)) {
                qrType = "weixin";
            }
        }

        String linkKey = null;
        String sourceType = "cloudhub";
        if ("cloudhub".equals(qrType)) {
            // The key is per page, and startErpWebSocket records it in the page cache, so repeated
            // clicks on the same page start the socket only once.
            linkKey = "fpzs" + pageId;
            startErpWebSocket(linkKey);// 启动websocket
        } else {
            JSONObject socketResult = startAwsWebSocket(orgId);// 启动websocket
            // A null result means aws_config is missing and an error has already been shown, so
            // the dialog is not opened.
            if (socketResult == null) {
                return;
            }
            sourceType = socketResult.getString("sourceType");
            linkKey = socketResult.getString("linkKey");
        }
        FormShowParameter param = new FormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("linkKey", linkKey);
        customParams.put("sourceType", sourceType);
        customParams.put("fpzsPageId", pageId);
        customParams.put("qrcodeType", qrType);
        customParams.put("orgId", orgId);
        customParams.put("rim_user", custparam.get("rim_user"));
        customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, custparam.get(InvoiceSaveConstant.OPERATE_USER_ID));
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_qrcode");
        // The action id matches the form id so the plugin's close handler can tell which dialog
        // returned.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_fpzs_qrcode");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    /**
     * 启动aws websocket连接
     */
    public JSONObject startAwsWebSocket(Long orgId) {
        // Returns the sourceType and linkKey for the dialog, or null when the org has no
        // aws_config; the key stays in the page cache under "linkkey" so later calls on the same
        // page reuse it.
        JSONObject result = new JSONObject();
        String sourceType = "socket";
        String linkKey = plugin.getPageCache().get("linkkey");
        RequestContext request = RequestContext.get();
        AbstractFpzsPluginService instance = AbstractFpzsPluginService.newInstance();
        JSONObject fpzsAllConfig = instance.getFpzsConfig(orgId);
        JSONObject fpzsConfig = fpzsAllConfig.getJSONObject("rim_fpzs");

        // Only the first call on a page generates a key and pushes connection data to the
        // custom_socket control.
        if (linkKey == null) {
            linkKey = UUID.randomUUID();
            AwsFpyService service = AwsFpyService.newInstance();
            JSONObject config = fpzsAllConfig.getJSONObject("aws_config");
            // The key is cached only after this check, so a failed call leaves no key and the next
            // call tries again.
            if (null == config) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "QrCodeOperateService_0", "imc-rim-formplugin", new Object[] {}));
                return null;
            }
            plugin.getPageCache().put("linkkey", linkKey);
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The sign is the MD5 hex of client_id, client_secret and the current millisecond
            // timestamp joined in that order; the same timestamp is sent with it.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
            CustomControl control = (CustomControl) this.plugin.getControl("custom_socket");
            JSONObject map = new JSONObject();
            // The env is derived from the service base URL and defaults to "test"; a non-empty env
            // in rim_fpzs overrides both.
            String env = getEnvByUrl(service.getBaseUrl());
            if (env != null) {
                map.put("env", env);
            } else {
                map.put("env", "test");
            }
            map.put("sourceType", "socket");
            if (fpzsConfig != null) {
                env = fpzsConfig.getString("env");
                if (StringUtils.isNotEmpty(env)) {
                    map.put("env", env);
                }
                String type = fpzsConfig.getString("type");
                if (StringUtils.isNotEmpty(type)) {
                    sourceType = type;
                    map.put("sourceType", type);
                }
                map.put("socketUrl", StringUtils.trimToEmpty(fpzsConfig.getString("url")));
                map.put("apiUrl", StringUtils.trimToEmpty(fpzsConfig.getString("api_url")));
            }

            // serverPolling does not push open data to the control and instead starts an ERP
            // socket keyed by linkKey plus "pc".
            if ("serverPolling".equals(sourceType)) {
                startErpWebSocket(linkKey + "pc");
            } else {
                map.put("operate", "open");
                map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
                map.put("eid", Long.parseLong(request.getUserId()));
                map.put("qrcodeType", "weixin");
                map.put("client_id", config.getString("client_id"));
                map.put("sign", sign);
                map.put("timestamp", timestamp);
                map.put("linkKey", linkKey);

                control.setData(map);
            }
        } else if (fpzsConfig != null) {
            String type = fpzsConfig.getString("type");
            if (StringUtils.isNotEmpty(type)) {
                sourceType = type;
            }
        }
        result.put("sourceType", sourceType);
        result.put("linkKey", linkKey);
        return result;
    }

    /**
     * Returns "prod" or "test" for the known hosts, or null otherwise; indexOf must be greater
     * than 0, so a match at the very start of the string does not count.
     */
    public String getEnvByUrl(String url) {
        if (url != null) {
            if (url.indexOf("api.piaozone.com") > 0) {
                return "prod";
            }
            if (url.indexOf("api-dev.piaozone.com") > 0 || url.indexOf("api-sit.piaozone.com") > 0) {
                return "test";
            }
        }
        return null;
    }

    /**
     * 启动erp websocket连接
     */
    private void startErpWebSocket(String linkKey) {
        // A "1" stored under the link key marks that socket as started, so each key is opened at
        // most once per page.
        IPageCache pagetCaceh = plugin.getPageCache();
        String flag = pagetCaceh.get(linkKey);
        if (flag == null) {
            CustomControl control = (CustomControl) this.plugin.getControl("custom_socket");
            ScannerService.startWebScoket(control, linkKey);
            pagetCaceh.put(linkKey, "1");
        }
    }

}
