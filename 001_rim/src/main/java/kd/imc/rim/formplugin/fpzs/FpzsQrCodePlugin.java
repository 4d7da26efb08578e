/*
 * Shows a scan-to-upload QR code in a popup opened from a parent page, and closes the popup once
 * the parent drops it. When new data is created, the plugin reads the custom params and stores its
 * own page id in the parent's page cache under "qrCodePage". It then builds one of two codes: for
 * type "cloudhub", an H5 mobile link rendered by the QR control; for any other type, an image URL
 * fetched through AwsFpyService and shown in the image control. Starting the progress bar last
 * makes onProgress fire repeatedly, and it closes this view once that parent cache entry is empty.
 * Anonymous event codes and cached image URLs are both kept for 600 seconds.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.multitenant.service.TokenService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

public class FpzsQrCodePlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(FpzsQrCodePlugin.class);

    /**
     * Subscribes this plugin to the progress bar so onProgress runs on each tick; the bar itself
     * is only started at the end of afterCreateNewData.
     */
    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // With no custom params every key stays null and orgId stays 0, and the parent cache is
        // not written, so onProgress will find no "qrCodePage" entry and close the view.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String linkKey = null;
        String qrcodeType = null;
        String sourceType = null;
        String fpzsPageId = null;
        Long orgId = 0L;
        if (customParams != null) {
            qrcodeType = (String) customParams.get("qrcodeType");
            linkKey = (String) customParams.get("linkKey");
            sourceType = (String) customParams.get("sourceType");
            fpzsPageId = (String) customParams.get("fpzsPageId");
            orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
        	
            String pageId = this.getView().getPageId();
            // This entry keeps the popup alive: onProgress closes the view as soon as the parent's
            // "qrCodePage" cache value is empty.
            this.getView().getParentView().getPageCache().put("qrCodePage", pageId);
        }
        Label qrTypeLabel = (Label) this.getView().getControl("qrtype");
        Label labelMsg = (Label) this.getView().getControl("label_msg");
        // Only the exact value "cloudhub" takes the H5 path; any other value, including null,
        // falls through to the image path.
        if ("cloudhub".equals(qrcodeType)) {
            // 查找三方业务编码
            Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
            // The defaults are apptype "0" and the built-in app name; each is replaced only by a
            // non-empty "apptype" or "appname" from the rim_fpzs config.
            String apptype = "0";
            String appname = ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin");
            if (config != null) {
                apptype = StringUtils.defaultIfEmpty(config.get("apptype"), "0");
                appname = StringUtils.defaultIfEmpty(config.get("appname"), ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin"));
            }
            qrTypeLabel.setText(appname);
            labelMsg.setText(String.format(ResManager.loadKDString("关闭窗口后，再次打开请用%1$s重新扫码！", "FpzsQrCodePlugin_9", "imc-rim-formplugin"), appname));
            this.showH5QrCode(linkKey, fpzsPageId, apptype);
        } else {
            // The image path shows no app name, so the type label is hidden.
            this.getView().setVisible(false, "qrtype");
            labelMsg.setText(ResManager.loadKDString("关闭窗口后，再次打开请用微信重新扫码！", "FpzsQrCodePlugin_12", "imc-rim-formplugin"));
            this.showWxQrCode(linkKey, fpzsPageId, sourceType, orgId);
        }
        // The bar starts only after the code has been set up, so the close check begins once the
        // popup is filled.
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        progressbar.start();
    }

    /**
     * Hides the image control because this path renders through the QR control. The base URL,
     * token, CSRF ticket, language and account start from the current request and may be replaced
     * below.
     */
    private void showH5QrCode(String linkKey, String fpzsPageId, String appType) {
        this.getView().setVisible(false, "imageap");
        // 从当前环境获取
        RequestContext request = RequestContext.get();
        String sCurrntURL = request.getClientFullContextPath();
        String token = request.getGlobalSessionId();
        String kd_cs_ticket = UrlServiceUtils.getCsrfToken(request.getGlobalSessionId());
        String lang = request.getLang().name();
        String eventCode = null;
        String accountId = request.getAccountId();
        MultiTenantService multiTenantService = new MultiTenantService();
        // In multi-tenant mode the token comes from a login with the tenant config, the CSRF
        // ticket is dropped, and the base URL and account come from that config. The remote call
        // returns an eventCode built from the page's custom params plus the org and user numbers.
        if (multiTenantService.isMultiTenant()) {// 多实例
            MultiTenantConfig config = multiTenantService.getMultiTenantConfig();
            TokenService tokenService = new TokenService();
            token = tokenService.login(config);
            kd_cs_ticket = null;
            sCurrntURL = config.getBaseUrl();
            accountId = config.getAccountId();
            Map<String, Object> param = FpzsMainService.getCustomParam(fpzsPageId);
            param.put("userType", "1");
            Long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
            // A non-positive org in the page params falls back to the request's org before it is
            // turned into an org number.
            if (orgId <= 0) {
            	orgId = request.getOrgId();
            }
            param.put("orgNumber", multiTenantService.getOrgNumber(orgId));
            param.put("userId", multiTenantService.getUserNumber(Long.parseLong(request.getUserId())));
            param.put("pushType", "poll");
            param.put("multiTenant", request.getTenantId());
            param.put("linkKey", linkKey);
            eventCode = (String) multiTenantService.doPost("FpzsServiceOpenApiImpl", "eventCode", param);
            // Blanking the page id makes getH5Url leave the fpzsPageId parameter out of the link.
            fpzsPageId = "";
        } else {// 单独立实例--需要把配置替换
            // In single-instance mode the configured h5baseurl replaces the client path only if it
            // parses as a URL; otherwise the request's own path is kept.
            Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
            String h5baseurl = fpzsConfig.get("h5baseurl");
            try {
                new URL(h5baseurl);
                sCurrntURL = h5baseurl;
            } catch (MalformedURLException e) {
                // ignore.
            }
            try {
                new URL(sCurrntURL);
            } catch (MalformedURLException e1) {
                // ignore.
            }
        }
        String from = getH5Url(sCurrntURL, token, kd_cs_ticket, linkKey, fpzsPageId, lang, appType, eventCode, accountId);
        QRCode qrCode = (QRCode) this.getView().getControl("qrcodeap");
        qrCode.setUrl(from);
    }

    /**
     * Builds the mobile link by appending "mobile.html?..." straight onto baserUrl with no
     * separator, so the base is expected to end in a slash.
     */
    private String getH5Url(String baserUrl, String token, String csTicket, String linkKey, String fpzsPageId, String lang, String appType, String eventCode, String accountId) {
        // 获取客户端地址
        StringBuilder sb = new StringBuilder();
        sb.append(baserUrl).append("mobile.html?userId=Guest&form=rim_mobile_index");
        // Each call registers a new batch number as an anonymous event code for 600 seconds. It
        // travels as incode2 so the mobile page can open without a login.
        String insidCode = UUID.getBatchNo();
        FpzsAnonymousUserService.addEventCode(insidCode, 600);
        sb.append("&").append("incode2").append("=").append(insidCode);// 无须登录
        sb.append("&source=fpzs&linkKey=").append(linkKey);
        // Optional parameters are added only when non-empty. In multi-tenant mode this drops
        // fpzsPageId and kd_cs_ticket and adds eventCode.
        if (StringUtils.isNotEmpty(fpzsPageId)) {
            sb.append("&fpzsPageId=").append(fpzsPageId);
        }
        sb.append("&appType=").append(appType);
        if (StringUtils.isNotEmpty(csTicket)) {
            sb.append("&kd_cs_ticket=").append(csTicket);
        }
        if (StringUtils.isNotEmpty(eventCode)) {
            sb.append("&eventCode=").append(eventCode);
        }
        if (StringUtils.isNotEmpty(accountId)) {
            sb.append("&accountId=").append(accountId);
        }
        // 日志中屏蔽免登录码和csrf票据
        String logUrl = sb.toString();
        // Only the logged copy is masked; the returned URL still carries the real code and ticket.
        if (StringUtils.isNotEmpty(insidCode)) {
            logUrl = logUrl.replace(insidCode, "******");
        }
        if (StringUtils.isNotEmpty(csTicket)) {
            logUrl = logUrl.replace(csTicket, "******");
        }
        LOGGER.info("showH5QrCode:{}", logUrl);
        return sb.toString();
    }

    /**
     * Hides the QR control because this path renders an image. A missing linkKey falls back to the
     * parent page id.
     */
    private void showWxQrCode(String linkKey, String fpzsPageId, String sourceType, Long orgId) {
        this.getView().setVisible(false, "qrcodeap");
        if (linkKey == null) {
            linkKey = this.getView().getParentView().getPageId();
        }
        // "serverPolling" uses socketVersion 1 with the raw linkKey. Any other source uses 2 and
        // replaces linkKey with its MD5 hex, so the cache key, the request fields and the query
        // string all use the hashed value.
        String socketVersion = "2"; // 2：通过WebSocket 方式返回;1：通过sse方式返回
        if ("serverPolling".equals(sourceType)) {
            socketVersion = "1";
        } else {
            linkKey = MD5.md5Hex(linkKey);
        }
        // On a cache hit the stored image URL is reused for up to 600 seconds, which skips the
        // remote calls and does not start another poller.
        String cangQiongUrl = CacheHelper.get(linkKey);
        if (StringUtils.isEmpty(cangQiongUrl)) {
        	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 调用API 获取图片链接
            JSONObject fpzsAllConfig = AbstractFpzsPluginService.newInstance().getFpzsConfig(orgId);
            AwsFpyService service = AwsFpyService.newInstance();
            RequestContext request = RequestContext.get();
            if (orgId < 1) {
            	orgId = request.getOrgId();
            }
            JSONObject config = fpzsAllConfig.getJSONObject("aws_config");
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The sign is the MD5 hex of client_id, client_secret and timestamp joined in that
            // order, and the same timestamp string is sent alongside it.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
            JSONObject map = new JSONObject();
            map.put("tin", TenantUtils.getTaxNoByOrgId(orgId)); // 上传纳税人识别号
            // A positive rim_user param is sent as eid; otherwise the operating-user id param is
            // sent.
            Long rimUser = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
            if (rimUser > 0) {
            	map.put("eid", rimUser);	
            }else {
            	map.put("eid", customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)); // 上传登录人的id，用于记录操作日志，必传，否则无法区分是谁触发的二维码
            }
            map.put("client_id", config.getString("client_id")); // 通过后台提供的信息填入
            map.put("sign", sign); // client_id+client_secret+timestamp的MD5值
            map.put("timestamp", timestamp); // 当前时间，毫秒时间戳
            map.put("linkKey", linkKey);
            map.put("random", System.currentTimeMillis());
            map.put("billNumber", linkKey); // 识别之后的单据编号，传入后会在扫描件和识别结果上展示；非必传。
            map.put("bxd_key", linkKey);
            map.put("ticketParam", "00000"); // 发票方向识别，0：正方向的票，1：翻转180度的票;传非正整数(非必传)默认是 0
            String url = service.getUrl("get_user_key");
            JSONObject userKeyResult = null;
            // On an IOException the error is shown and the method returns before the image control
            // is touched.
            try {
                userKeyResult = service.postAppJson(url, map.toJSONString());
            } catch (IOException e) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin"), e.getMessage()));
                return;
            }
            String requrl = service.getUrl("get_qrcode");
            // 将获取的UserKey替换到QrCodeUrl
            StringBuilder sb = new StringBuilder();
            sb.append(requrl);
            // The query string carries sourceType=2, the socket version, pushData=1 and linkKey;
            // userKey is appended only on a successful result.
            sb.append("?sourceType=2&socketVersion=").append(socketVersion);
            sb.append("&pushData=1&linkKey=").append(linkKey);
            if (ResultContant.isSuccess(userKeyResult)) {
                String userKey = userKeyResult.getJSONObject("data").getString("userKey");
                sb.append("&userKey=").append(userKey);
                // 日志中屏蔽userKey
                LOGGER.info("showWxQrCode:{}", StringUtils.isNotEmpty(userKey) ? sb.toString().replace(userKey, "******") : sb);
                // The QR image behind the assembled URL is downloaded and re-uploaded to temp
                // storage, and the resulting URL is cached under linkKey for 600 seconds.
                cangQiongUrl = FileUtils.downLoadAndUploadTemp(sb.toString(), null);
                CacheHelper.put(linkKey, cangQiongUrl, 600);
                if ("serverPolling".equals(sourceType)) {
                    // 启动监听
                    PollAwsFpyService pollService = new PollAwsFpyService();
                    // The poller listens on linkKey plus the suffix "pc" for this fpzsPageId.
                    pollService.receive(config, fpzsPageId, linkKey + "pc");
                }
            } else {
                // On an unsuccessful result nothing is cached, and the image below is set from the
                // empty cache value.
                this.getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin"),
                                userKeyResult.toJSONString()));
            }
        }
        Image image = (Image) this.getControl("imageap");
        image.setUrl(cangQiongUrl);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The parent clears or removes "qrCodePage" to dismiss the popup; this check runs on every
        // progress tick.
        String qrCodePageId = this.getView().getParentView().getPageCache().get("qrCodePage");
        if (StringUtils.isEmpty(qrCodePageId)) {// 关闭了远程扫码窗口
            this.getView().close();
        }
    }
}
