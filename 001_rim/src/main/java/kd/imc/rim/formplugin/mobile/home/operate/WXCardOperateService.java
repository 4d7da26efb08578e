/*
 * Opens a WeChat mini program page inside the rim_mobile_iframe floating form. operate reads
 * indexPageId and orgId from the custom params, asks getWxMiniScheme for the link, stores the
 * frame's page id in the page cache under frame_page_id, and shows the frame only when a link came
 * back. On a cache miss, getWxMiniScheme signs a get_user_key request and uses the returned
 * userKey to call get_url_scheme. It then caches the returned miniUrlLink under the index page's
 * websocket key and starts a PollAwsFpyService on that same key. buildWxCardUrl builds a getTicket
 * address from a userKey fetched the same way.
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

public class WXCardOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(WXCardOperateService.class);

    public WXCardOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> params = this.getCustomParams();

        String indexPageId = (String) params.get("indexPageId");
        // The orgId param is turned into a number here; a value below 1 is later replaced by the
        // request's org id.
        Long orgId = BigDecimalUtil.transDecimal(params.get("orgId")).longValue();
        MobileFormShowParameter frameParameter = new MobileFormShowParameter();
        FpzsAnonymousUserService.addEventCode(frameParameter, plugin.getView().getPageId());
        frameParameter.setFormId("rim_mobile_iframe");
        frameParameter.getOpenStyle().setShowType(ShowType.Floating);
        // 回调
        frameParameter.setCloseCallBack(new CloseCallBack(plugin, "rim_mobile_iframe"));

        String wxUrl = getWxMiniScheme(indexPageId, orgId);

        // The page id is cached before the empty-URL check, so it is stored even when the frame is
        // never shown.
        String framePageId = frameParameter.getPageId();
        plugin.getPageCache().put("frame_page_id", framePageId);

        // Most failure paths inside getWxMiniScheme show their own notice, so this only stops
        // without opening the frame.
        if (StringUtils.isEmpty(wxUrl)) {
            return;
        }
        logger.info("微信卡包首页pageId" + indexPageId);
        frameParameter.setCustomParam("url", wxUrl);
        plugin.getView().showForm(frameParameter);

    }

    private String getWxMiniScheme(String indexPageId, Long orgId) {

        // Without an index page id, the current view's page id keys both the cache entry and the
        // poll.
        if (StringUtils.isEmpty(indexPageId)) {
            indexPageId = plugin.getView().getPageId();
        }

        String linkKey = getIndexWebsocketId(indexPageId);
        String socketVersion = "2";
        // The value that reaches the query string is 1.
        socketVersion = "1";

        // A cached link skips both remote calls and the poll start; the whole block below runs
        // only on a cache miss.
        String wxMiniUrl = CacheHelper.get(linkKey);
        if (StringUtils.isEmpty(wxMiniUrl)) {
            AwsFpyService service = AwsFpyService.newInstance();
            RequestContext request = RequestContext.get();
            if (orgId < 1) {
                orgId = request.getOrgId();
            }
            // Drops the last two characters of the cache key: a key of n characters yields its
            // first n-2. That shorter id is sent as linkKey, billNumber and bxd_key.
            String webSocketId = linkKey.substring(0, linkKey.length() - 2);

            // The org's AWS config supplies the client_id and client_secret used for signing.
            JSONObject config = service.getAwsConfig(orgId);
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature is the MD5 hex of client_id, client_secret and timestamp joined in
            // that order, and the same timestamp string goes into the request body.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);

            JSONObject map = new JSONObject();
            map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
            map.put("eid", request.getUserId());
            map.put("client_id", config.getString("client_id"));
            map.put("sign", sign);
            map.put("timestamp", timestamp);
            map.put("linkKey", webSocketId);
            map.put("random", System.currentTimeMillis());
            map.put("billNumber", webSocketId);
            // 使用webSocB模式需要传递socB需要的参数bxd_key
            map.put("bxd_key", webSocketId);
            map.put("ticketParam", "00000");

            String url = service.getUrl("get_user_key");
            JSONObject userKeyResult = null;
            try {
                // On an IOException the message is shown and the empty value read from the cache
                // is returned.
                userKeyResult = service.postAppJson(url, map.toJSONString());
            } catch (IOException e) {
                plugin.getView().showErrorNotification(String
                        .format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10",
                                "imc-rim-formplugin"), e.getMessage()));
                return wxMiniUrl;
            }

            String reqUrl = service.getUrl("get_url_scheme");
            StringBuilder sb = new StringBuilder();
            sb.append(reqUrl);
            // 微信卡包
            sb.append("?sourceType=2&socketVersion=").append(socketVersion);
            sb.append("&pushData=1&linkKey=").append(webSocketId);

            // There are three outcomes: success continues, a null result gets a plain failure
            // notice, and any other result has its full JSON inserted into the notice.
            if (ResultContant.isSuccess(userKeyResult)) {
                JSONObject userKeyResultData = userKeyResult.getJSONObject("data");
                // A successful result without a data object returns here without any notice.
                if (userKeyResultData == null) {
                    return wxMiniUrl;
                }
                String userKey = userKeyResultData.getString("userKey");
                sb.append("&userKey=").append(userKey);

                JSONObject wxMiniResult;
                logger.info("showMiniUrl:{}", sb);
                try {
                    wxMiniResult = service.getAppJson(sb.toString());
                    logger.info("showMiniUrl-result:{}", wxMiniResult);
                } catch (IOException e) {
                    plugin.getView().showErrorNotification(String
                            .format(ResManager.loadKDString("获取微信小程序地址失败:%1$s", "WXCardOperateService_11",
                                    "imc-rim-formplugin"), e.getMessage()));
                    return wxMiniUrl;
                }

                if (wxMiniResult == null) {
                    plugin.getView().showErrorNotification(ResManager.loadKDString("获取微信小程序地址失败",
                            "WXCardOperateService_13", "imc-rim-formplugin"));
                    return wxMiniUrl;
                }

                // status + description
                JSONObject wxMiniResultData = wxMiniResult.getJSONObject("data");
                if (wxMiniResultData == null) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("获取微信小程序地址失败",
                            "WXCardOperateService_13", "imc-rim-formplugin"));
                    return wxMiniUrl;
                }
                // The link is read from data.miniUrlLink; when it is empty, the top-level
                // description of the response is shown instead.
                wxMiniUrl = wxMiniResultData.getString("miniUrlLink");

                if (StringUtils.isEmpty(wxMiniUrl)) {
                    plugin.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("获取微信小程序地址失败：%1$s", "WXCardOperateService_12",
                                            "imc-rim-formplugin"),
                                    wxMiniResult.getString("description")));
                    return wxMiniUrl;
                }
                // 缓存10分钟
                CacheHelper.put(linkKey, wxMiniUrl, 60 * 10);
                // 调用接口，等随机数到DMS
                PollAwsFpyService pollService = new PollAwsFpyService();
                // The poll gets the full cache key, not the shortened linkKey sent to the server,
                // together with the index page id.
                pollService.receive(config, indexPageId, linkKey);
            } else if (userKeyResult == null) {
                plugin.getView().showErrorNotification(
                        ResManager.loadKDString("获取userKey失败", "WXCardOperateService_14", "imc-rim-formplugin"));
            } else {
                plugin.getView().showErrorNotification(String
                        .format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10",
                                "imc-rim-formplugin"), userKeyResult.toJSONString()));
            }
        }
        // Reaches here with the cached link on a hit, the fresh link on success, or the empty
        // cached value after a failure.
        return wxMiniUrl;
    }

    /**
     * Builds a getTicket address for the current view: the view's page id serves as billNumber and
     * bxd_key, and the request's org picks the tax number. Any exception or unsuccessful userKey
     * result shows a notice and yields an empty string.
     */
    private String buildWxCardUrl(JSONObject config) {
        AwsFpyService service = AwsFpyService.newInstance();
        RequestContext request = RequestContext.get();

        long orgId = request.getOrgId();
        if (orgId < 1) {
            orgId = request.getOrgId();
        }

        String pageId = plugin.getView().getPageId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 签名：md5(client_id + client_secret + timestamp)
        String sign = MD5.md5Hex(
                config.getString("client_id") + config.getString("client_secret") + timestamp);

        JSONObject map = new JSONObject();

        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        map.put("eid", request.getUserId());
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("random", System.currentTimeMillis());
        map.put("ticketParam", "00000");
        map.put("billNumber", pageId);
        // 使用webSocB模式需要传递socB需要的参数bxd_key
        map.put("bxd_key", pageId);

        String url = service.getUrl("get_user_key");
        JSONObject userKeyResult;
        try {
            userKeyResult = service.postAppJson(url, map.toJSONString());
        } catch (Exception e) {
            plugin.getView().showErrorNotification(String
                    .format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10",
                            "imc-rim-formplugin"), e.getMessage()));
            return "";
        }

        // Notices for non-success quote only the result's description, whereas getWxMiniScheme
        // quotes the whole JSON.
        if (!ResultContant.isSuccess(userKeyResult)) {
            if (userKeyResult == null) {
                plugin.getView().showErrorNotification(
                        ResManager.loadKDString("获取userKey失败", "WXCardOperateService_14", "imc-rim-formplugin"));
            } else {
                plugin.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10",
                                        "imc-rim-formplugin"),
                                userKeyResult.getString("description")));
            }
            return "";
        }

        String baseUrl = service.getBaseUrl();
        // A base URL containing api-sit gets test appended directly, so base B becomes
        // Btest/m4-web/thirdApp/wap/getTicket.
        if (baseUrl.contains("api-sit")) {
            baseUrl = baseUrl.concat("test");
        }
        StringBuilder sb = new StringBuilder();

        sb.append(baseUrl).append("/m4-web/thirdApp/wap/getTicket");

        // The final address reads <base>/m4-web/thirdApp/wap/getTicket?userKey=U.
        String userKey = userKeyResult.getJSONObject("data").getString("userKey");

        sb.append("?userKey=").append(userKey);

        return sb.toString();
    }

}
