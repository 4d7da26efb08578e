/*
 * Opens the DingTalk invoice page inside a floating mobile iframe. operate works out the home page
 * id and an org id, each falling back to the current view or context. It then asks getDdUrl for
 * the page address and shows the iframe only when an address comes back. getDdUrl returns a cached
 * address when one exists. Otherwise it reads the org's invoice-cloud config, sends a signed
 * request, caches the returned url for ten minutes and starts polling for the invoices chosen on
 * that page. Every failure path shows a notification and returns null, which makes operate stop
 * silently.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 钉钉发票采集：向发票云申请钉钉LinkKey页面地址，在内嵌页中打开；选中的发票通过首页的推送通道回传
 */
public class DdOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(DdOperateService.class);

    public DdOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // Both values come from the page's custom params; missing entries fall back to the current
        // view's page id and the request context's org.
        Map<String, Object> params = this.getCustomParams();
        String indexPageId = (String) params.get("indexPageId");
        if (StringUtils.isEmpty(indexPageId)) {
            indexPageId = plugin.getView().getPageId();
        }
        // An org id under 1 from the params, such as 0, is replaced by the context org.
        Long orgId = BigDecimalUtil.transDecimal(params.get("orgId")).longValue();
        if (orgId < 1) {
            orgId = RequestContext.get().getOrgId();
        }
        String ddUrl = getDdUrl(indexPageId, orgId);
        // An empty address means getDdUrl has already shown its own error or tip, so nothing more
        // is shown here.
        if (StringUtils.isEmpty(ddUrl)) {
            return;
        }
        MobileFormShowParameter frameParameter = new MobileFormShowParameter();
        FpzsAnonymousUserService.addEventCode(frameParameter, plugin.getView().getPageId());
        frameParameter.setFormId("rim_mobile_iframe");
        frameParameter.getOpenStyle().setShowType(ShowType.Floating);
        frameParameter.setCloseCallBack(new CloseCallBack(plugin, "rim_mobile_iframe"));
        frameParameter.setCustomParam("url", ddUrl);
        // The floating page's id is kept in the page cache under CACHE_IFRAME_PAGE_ID so it can be
        // looked up later from this plugin.
        plugin.getPageCache().put(CACHE_IFRAME_PAGE_ID, frameParameter.getPageId());
        plugin.getView().showForm(frameParameter);
    }

    /**
     * 申请钉钉页面地址，10分钟内复用同一地址
     */
    private String getDdUrl(String indexPageId, Long orgId) {
        // The cache key is the link key plus "_dd", so each home page link gets its own cached
        // address.
        String linkKey = getIndexWebsocketId(indexPageId);
        String cacheKey = linkKey + "_dd";
        String ddUrl = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(ddUrl)) {
            return ddUrl;
        }
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject config = service.getAwsConfig(orgId);
        // Without a config there is no client id or secret to sign with, so the request is not
        // sent.
        if (config == null) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "DdOperateService_0", "imc-rim-formplugin"));
            return null;
        }
        // The socket id is the link key without its "pc" suffix, as the home page listens on it.
        String webSocketId = linkKey.substring(0, linkKey.length() - 2);
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject body = new JSONObject();
        body.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        body.put("eid", RequestContext.get().getUserId());
        body.put("client_id", config.getString("client_id"));
        // The sign is the MD5 of client_id, client_secret and the timestamp joined in that order,
        // and the same timestamp is sent in the body.
        body.put("sign", MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp));
        body.put("timestamp", timestamp);
        // The same trimmed id fills linkKey, billNumber and bxd_key.
        body.put("linkKey", webSocketId);
        body.put("billNumber", webSocketId);
        body.put("bxd_key", webSocketId);
        JSONObject result;
        try {
            result = service.postAppJson(service.getUrl("get_link_key"), body.toJSONString());
        } catch (IOException e) {
            logger.error("获取钉钉LinkKey失败", e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取钉钉发票地址失败:%1$s", "DdOperateService_1",
                    "imc-rim-formplugin"), e.getMessage()));
            return null;
        }
        logger.info("获取钉钉LinkKey结果:{}", result);
        // A null result leaves data null, so the check below treats it as a failure and shows an
        // empty description.
        JSONObject data = result == null ? null : result.getJSONObject("data");
        if (!ResultContant.isSuccess(result) || data == null) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取钉钉发票地址失败:%1$s", "DdOperateService_1",
                    "imc-rim-formplugin"), result == null ? "" : result.getString("description")));
            return null;
        }
        ddUrl = data.getString("url");
        if (StringUtils.isEmpty(ddUrl)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("获取钉钉发票地址失败", "DdOperateService_2", "imc-rim-formplugin"));
            return null;
        }
        // The url is cached for 60 * 10 = 600 seconds. It is cached before polling starts, so a
        // second open within that window reuses it without a new request.
        CacheHelper.put(cacheKey, ddUrl, 60 * 10);
        // The invoices chosen in the DingTalk page come back through the same poll as the card
        // package.
        new PollAwsFpyService().receive(config, indexPageId, linkKey);
        return ddUrl;
    }
}
