/*
 * Lets a form pick invoices from the WeChat card package and turn them into checked invoice
 * records. loadJs embeds a hidden iframe page, and postMsg sends that page signed SDK parameters
 * built from a cached access token and card ticket. The selection comes back as JSON with a
 * cardAry array, which getInvoiceJSON turns into one request to WeChat's getinvoicebatch endpoint.
 * Each returned invoice is mapped to check parameters, its PDF is uploaded on a shared pool when a
 * pdf_url is given, and it is then checked through InvoiceCollectService, with results split into
 * success and fail arrays. The access token and ticket are shared by all callers through
 * CacheHelper under fixed keys.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileByteUploadTask;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.SHA1Util;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.model.FileConvertResult;

import org.apache.commons.lang.StringUtils;

public class WechatCardService {

    /**
     * One static logger for the class; token, secret and corpsecret values are passed through
     * CommonUtils.encrypt before they are logged.
     */
    private static Log logger = LogFactory.getLog(WechatCardService.class);

    /**
     * 获取accessToken的url
     */
    private static final String WECHAT_TOKEN_URL =
        "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s";

    /**
     * Cache key for the WeChat access token. getWechatAccessToken and getWxTokenFromEm7 write it
     * with a lifetime argument of 3600, and getInvoiceJSON removes it to force a fresh fetch.
     */
    private static final String WECHAT_TOKEN_CACHE = "wx_token";

    /**
     * 获取ticket的url
     */
    private static final String WECHAT_TICKET_URL =
        "https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=%s&type=wx_card";

    /**
     * Cache key for the card ticket. It is read without regard to which access token produced it,
     * so a cached ticket is returned even after the token is refreshed.
     */
    private static final String WECHAT_TICKET_CACHE = "wx_ticket";

    /**
     * 批量获取发票信息的url
     */
    private static final String WECHAT_GETINVOICE_URL =
        "https://api.weixin.qq.com/card/invoice/reimburse/getinvoicebatch?access_token=%s";

    /**
     * Cache key for the token from em_base_url, written with a lifetime argument of 600. It is
     * only an intermediate for fetching the WeChat token.
     */
    private static final String EM_TOKEN_CACHE = "em_token";

    /**
     * Format arguments: em_base_url, em_corpid, em_corpsecret, all from the rim_fpzs config.
     */
    private static final String EM_TOKEN_URL = "%s/emp/api/gettoken?corpid=%s&corpsecret=%s";

    /**
     * Called with the em_base_url token in the emaccesstk header; the access_token in the answer
     * must be decrypted before use.
     */
    private static final String EM_WX_TOKEN_URL = "%s/emp/api/third/wx/token";

    /**
     * Held per instance, but getInstance hands out one shared instance, so in practice all callers
     * use this collector.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Static fixed pool of 10 threads shared by every request. It runs the PDF byte uploads
     * started in convertCheckInfo, and each upload is awaited for at most 15 seconds.
     */
    private static ThreadPool wxUploadThreadPool = ThreadPools.newFixedThreadPool("wxUploadThread", 10);

    /**
     * 微信卡包交互页面
     */
    private final static String WXCARD_HTML_URL = "kingdee/imc/wxcard/wxcard.html";

    /**
     * Goes into both the SHA1 sign string and sdkNeedParams.cardType, so the two values always
     * match.
     */
    private static final String CARD_TYPE = "INVOICE";

    /**
     * Created eagerly when the class loads. The constructor is implicit and public, so this is a
     * shared default rather than an enforced single instance.
     */
    private static WechatCardService wcs = new WechatCardService();

    public static WechatCardService getInstance() {
        return wcs;
    }

    /**
     * Reads the rim_fpzs config on every call, so a changed app id takes effect without a restart.
     * The value is used both in the token URL and in the card sign.
     */
    private String getAppId() {
        // 基础配置中的微信卡包appid
        Map<String, String> rimFpzs = ImcConfigUtil.getValue("rim_fpzs");
        return ImcConfigUtil.getValue(rimFpzs, "wx_appid", "YOUR_WX_APPID");
    }

    /**
     * Read fresh on every call like getAppId; only the direct WeChat token request in
     * getWechatAccessToken uses it.
     */
    private String getSecret() {
        Map<String, String> rimFpzs = ImcConfigUtil.getValue("rim_fpzs");
        return ImcConfigUtil.getValue(rimFpzs, "wx_secret", "YOUR_WX_SECRET");
    }

    /**
     * Only sets up the hidden iframe and does no network work, so it cannot fail on token errors.
     * pageId is concatenated into the src as is; a null htmlap is ignored.
     */
    public void loadJs(Html htmlap, String pageId) {
        if (htmlap != null) {
            String url = WXCARD_HTML_URL + "?pageId=" + pageId;
            String htmlContent = "<iframe id='wxcard' name='wxcard' style='display:none' src='" + url + "' ></iframe>";
            htmlap.setConent(htmlContent);
        }
    }

    /**
     * Builds the signed parameters at once through getWechatParam, so this is where token or
     * ticket failures surface as KDBizException. The message is sent through the client proxy to
     * the control keyed "htmlap" as an "openWXCard" postMessage whose target URL is the full
     * client path of the iframe page.
     */
    public void postMsg(Html htmlap, String pageId) {
        if (htmlap != null) {
            String url = WXCARD_HTML_URL + "?pageId=" + pageId;
            JSONObject param = new JSONObject();
            param.put("param", getWechatParam());
            param.put("pageId", pageId);
            String postUrl = RequestContext.get().getClientFullContextPath() + url;
            IFormView view = htmlap.getView();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            IFrameMessage msg = new IFrameMessage("openWXCard", postUrl, param.toJSONString());
            proxy.invokeControlMethod("htmlap", "postMessage", msg);
        }
    }

    /**
     * Passes an empty, non-null customParams map, so check starts from an empty business map plus
     * collect_type and resource, and never calls FpzsMainService.getBusinessParam. The
     * two-argument convertCheckInfoBatch, which passes null, does call it.
     */
    public JSONObject getInvoiceJSON(String backData, String mainPageId) {
        return getInvoiceJSON(backData, mainPageId, "", new HashMap<>(8));
    }

    /**
     * Converts the returned cards into a batch request, fetches the invoices with at most one
     * retry, and checks them all. access_token is honoured only under the condition described in
     * getInvoiceBatch.
     */
    public JSONObject getInvoiceJSON(String backData, String mainPageId, String access_token,
        Map<String, Object> customParams) {
        // Throws at once when cardAry is missing, before any network call.
        JSONObject batchParam = convertParam(backData);
        JSONArray item_list = null;
        try {
            item_list = getInvoiceBatch(batchParam, access_token);
        } catch (KDBizException e) {
            // A refused first call falls through to the one retry below; a refused retry throws.
        }
        if (item_list == null || item_list.isEmpty()) {
            // An empty or refused batch is treated as a possibly stale token: the cached WeChat
            // token is dropped and the call is made exactly once more. If the caller supplied
            // access_token and js_wx_token is "1", the retry sends that same token again, so
            // clearing the cache does not change it.
            CacheHelper.remove(WECHAT_TOKEN_CACHE);
            item_list = getInvoiceBatch(batchParam, access_token);
        }
        // Reached with an empty list only when both calls return no items; convertCheckInfoBatch
        // then returns empty success and fail arrays.
        JSONObject checkResult = convertCheckInfoBatch(item_list, mainPageId, customParams);
        return checkResult;
    }

    /**
     * True when cardAry is absent or has no entries, which lets callers skip getInvoiceJSON, since
     * convertParam throws on a missing array.
     */
    public boolean isEmpty(String backData) {
        JSONObject back = JSONObject.parseObject(backData);
        JSONArray items = back.getJSONArray("cardAry");
        if (items == null || items.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Builds the body {"item_list":[{"card_id","encrypt_code"}...]} expected by getinvoicebatch. A
     * missing cardAry throws, while an empty one yields an empty item_list.
     */
    private JSONObject convertParam(String backData) {
        JSONObject param = new JSONObject();
        JSONObject back = JSONObject.parseObject(backData);
        JSONArray items = back.getJSONArray("cardAry");
        if (items == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到微信卡包发票数据", "WechatCardService_0",
                "imc-rim-common", new Object[0]));
        }
        JSONArray item_list = new JSONArray();
        param.put("item_list", item_list);
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // 兼容两种字段命名：encryptCode/cardId 或 encrypt_code/card_id
            String encryptCode = item.getString("encryptCode");
            String cardId = item.getString("cardId");
            // The snake_case pair is used only when encryptCode is blank, and in that case cardId
            // is taken from card_id even if a camelCase cardId was present.
            if (StringUtils.isBlank(encryptCode)) {
                cardId = item.getString("card_id");
                encryptCode = item.getString("encrypt_code");
            }
            // An entry lacking either value is dropped silently. For example, two cards where one
            // has no encrypt code give an item_list of length 1.
            if (StringUtils.isBlank(encryptCode) || StringUtils.isBlank(cardId)) {
                continue;
            }
            JSONObject itemJson = new JSONObject();
            itemJson.put("card_id", cardId);
            itemJson.put("encrypt_code", encryptCode);
            item_list.add(itemJson);
        }
        return param;
    }

    /**
     * Fetches the token first because the ticket request needs it. Either being blank aborts
     * before anything is signed.
     */
    private JSONObject getWechatParam() {
        String aceessToken = getWechatAccessToken();
        if (StringUtils.isBlank(aceessToken)) {
            throw new KDBizException(ResManager.loadKDString("获取aceessToken错误，请联系管理员处理。", "WechatCardService_1",
                "imc-rim-common", new Object[0]));
        }
        String ticket = getWechatTicket(aceessToken);
        if (StringUtils.isBlank(ticket)) {
            throw new KDBizException(ResManager.loadKDString("获取ticket错误，请联系管理员处理。", "WechatCardService_2",
                "imc-rim-common", new Object[0]));
        }
        // Milliseconds since the epoch; the same timestamp and nonce strings go both into the sign
        // and into sdkNeedParams, so they must not be regenerated between the two.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonceStr = UUID.randomUUID();
        // 获取sign
        String signStr = ticket + getAppId() + timestamp + nonceStr + CARD_TYPE;
        String sign = SHA1Util.getSha1(signStr);
        JSONObject param = new JSONObject();
        param.put("type", "3");

        JSONObject sdkNeedParams = new JSONObject();
        param.put("sdkNeedParams", sdkNeedParams);

        sdkNeedParams.put("cardSign", sign);
        sdkNeedParams.put("signType", "SHA1");
        sdkNeedParams.put("timeStamp", timestamp);
        sdkNeedParams.put("nonceStr", nonceStr);
        sdkNeedParams.put("cardType", CARD_TYPE);
        sdkNeedParams.put("canMultiSelect", "1");
        logger.info("【微信卡包】获取微信accessToken，sdkNeedParams：{}", sdkNeedParams.toJSONString());
        return param;
    }

    /**
     * Returns the cached token when present. Otherwise it takes one of two sources chosen by
     * third_wx_token, and either source ends with the new token in WECHAT_TOKEN_CACHE.
     */
    private String getWechatAccessToken() {

        String accessToken = CacheHelper.get(WECHAT_TOKEN_CACHE);
        if (StringUtils.isNotBlank(accessToken)) {
            return accessToken;
        }

        String jsToken = ImcConfigUtil.getValue("rim_fpzs", "third_wx_token");
        // This path writes the cache itself and returns early, so the direct request and the put
        // below are skipped.
        if ("1".equals(jsToken)) {
            return getWxTokenFromEm7();
        }

        String wxsecret = getSecret();
        String url = String.format(WECHAT_TOKEN_URL, getAppId(), wxsecret);
        // The secret is replaced by its encrypted form before logging, as is the token in the
        // logged answer.
        logger.info("【微信卡包】获取微信accessToken，url：{}", url.replace(wxsecret, String.valueOf(CommonUtils.encrypt(wxsecret))));
        try {
            // All WeChat requests go through the proxy from AwsFpyService.
            String resultStr = HttpUtil.doGet(url, AwsFpyService.newInstance().getProxy());
            JSONObject result = JSONObject.parseObject(resultStr);
            accessToken = result.getString("access_token");
            logger.info("【微信卡包】获取微信accessToken，resultStr：{}", StringUtils.isBlank(accessToken) ? resultStr
                : resultStr.replace(accessToken, String.valueOf(CommonUtils.encrypt(accessToken))));
            // WeChat reports errors with errmsg and no access_token, so a blank token is treated
            // as failure here.
            if (StringUtils.isBlank(accessToken)) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取微信accessToken失败，原因：%1$s",
                    "WechatCardService_3", "imc-rim-common", new Object[0]), result.getString("errmsg")));
            }
        } catch (Exception e) {
            logger.error("【微信卡包】获取微信accessToken失败，原因：", e);
            throw new KDBizException(
                String.format(ResManager.loadKDString("获取微信accessToken失败，原因：%1$s", "WechatCardService_3",
                    "imc-rim-common", new Object[0]), e.getMessage()));
        }
        CacheHelper.put(WECHAT_TOKEN_CACHE, accessToken, 3600);

        return accessToken;
    }

    /**
     * 基础配置中开启第三方获取微信token时，通过泛微EM获取微信accessToken
     */
    private String getWxTokenFromEm7() {
        Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
        String baseUrl = config.get("em_base_url");
        String corpid = config.get("em_corpid");
        String corpsecret = config.get("em_corpsecret");
        // All three settings are required; any one missing stops the call before any request is
        // made.
        if (StringUtils.isBlank(baseUrl) || StringUtils.isBlank(corpid) || StringUtils.isBlank(corpsecret)) {
            throw new KDBizException(
                ResManager.loadKDString("获取微信泛微EM的token失败，未配置对接泛微EM的对接数据。", "WechatCardService_6",
                    "imc-rim-common", new Object[0]));
        }
        AwsFpyService service = AwsFpyService.newInstance();
        String url = String.format(EM_TOKEN_URL, baseUrl, corpid, corpsecret);
        logger.info("【微信卡包】获取泛微accessToken，url：{}",
            url.replace(corpsecret, String.valueOf(CommonUtils.encrypt(corpsecret))));
        // The URL above is built and logged even when a cached corp token makes the request
        // unnecessary.
        String accessToken = CacheHelper.get(EM_TOKEN_CACHE);
        if (StringUtils.isBlank(accessToken)) {
            try {
                String resultStr = HttpUtil.doGet(url, service.getProxy());
                JSONObject result = JSONObject.parseObject(resultStr);

                accessToken = result.getString("access_token");
                logger.info("【微信卡包】获取泛微accessToken，resultStr：{}", StringUtils.isBlank(accessToken) ? resultStr
                    : resultStr.replace(accessToken, String.valueOf(CommonUtils.encrypt(accessToken))));
                if (StringUtils.isBlank(accessToken)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("获取泛微accessToken失败，原因：%1$s",
                        "WechatCardService_7", "imc-rim-common", new Object[0]),
                        result.getString("errmsg")));
                }
                // Cached only after the blank check, so a failed answer is never stored.
                CacheHelper.put(EM_TOKEN_CACHE, accessToken, 600);
            } catch (Exception e) {
                logger.error("【微信卡包】获取泛微accessToken失败，原因：", e);
                throw new KDBizException(
                    String.format(ResManager.loadKDString("获取泛微accessToken失败，原因：%1$s", "WechatCardService_7",
                        "imc-rim-common", new Object[0]), e.getMessage()));
            }
        }

        String wxurl = String.format(EM_WX_TOKEN_URL, baseUrl);
        try {
            Map<String, String> headers = new HashMap<>(1);
            headers.put("emaccesstk", accessToken);
            String resultStr = HttpUtil.doGet(wxurl, service.getProxy(), headers);
            JSONObject result = JSONObject.parseObject(resultStr);
            String wxaccessToken = result.getString("access_token");
            logger.info("【微信卡包】获取泛微wxaccessToken，resultStr：{}", StringUtils.isBlank(wxaccessToken) ? resultStr
                : resultStr.replace(wxaccessToken, String.valueOf(CommonUtils.encrypt(wxaccessToken))));
            if (StringUtils.isBlank(wxaccessToken)) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取泛微accessToken失败，原因：%1$s",
                    "WechatCardService_7", "imc-rim-common", new Object[0]), result.getString("errmsg")));
            }
            // 加密解密key
            String decryptKey = ImcConfigUtil.getValue(config, "em_decrypt_key", "YOUR_EM_DECRYPT_KEY");
            // Only the decrypted token is cached and returned, and every later WeChat call uses it
            // directly.
            wxaccessToken = service.decryptData(wxaccessToken, decryptKey);
            CacheHelper.put(WECHAT_TOKEN_CACHE, wxaccessToken, 3600);
            return wxaccessToken;
        } catch (Exception e) {
            logger.error("【微信卡包】获取泛微wxaccessToken失败，原因：", e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取微信accessToken失败，原因：%1$s",
                "WechatCardService_3", "imc-rim-common", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Cache first; otherwise one request with the given token. Success requires errcode to be
     * exactly "0", so a missing errcode also counts as failure.
     */
    private String getWechatTicket(String aceessToken) {

        String ticket = CacheHelper.get(WECHAT_TICKET_CACHE);
        if (StringUtils.isNotBlank(ticket)) {
            return ticket;
        }

        String url = String.format(WECHAT_TICKET_URL, aceessToken);
        // Computed once and reused for both the masked URL and the separate log argument.
        String maskedToken = String.valueOf(CommonUtils.encrypt(aceessToken));
        logger.info("【微信卡包】获取微信getWechatTicket，url：{}，aceessToken：{}", url.replace(aceessToken, maskedToken),
            maskedToken);
        try {
            String resultStr = HttpUtil.doGet(url, AwsFpyService.newInstance().getProxy());
            JSONObject result = JSONObject.parseObject(resultStr);
            logger.info("【微信卡包】获取微信getWechatTicket，resultStr：{}", resultStr);
            String errcode = result.getString("errcode");
            if (StringUtils.isBlank(errcode) || !StringUtils.equals(errcode, "0")) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取微信ticket失败，原因：%1$s",
                    "WechatCardService_4", "imc-rim-common", new Object[0]), result.getString("errmsg")));
            }
            ticket = result.getString("ticket");
        } catch (Exception e) {
            logger.error("【微信卡包】获取微信ticket失败，原因：", e);
            throw new KDBizException(
                String.format(ResManager.loadKDString("获取微信ticket失败，原因：%1$s", "WechatCardService_4",
                    "imc-rim-common", new Object[0]), e.getMessage()));
        }
        // Stored for later signs independent of the token; a failed request never reaches this
        // line because the catch above rethrows.
        CacheHelper.put(WECHAT_TICKET_CACHE, ticket, 3600);
        return ticket;
    }

    /**
     * The caller's token is used only when it is non-blank and js_wx_token is "1"; otherwise the
     * cached or freshly fetched token replaces it. For example, a page token with js_wx_token "0"
     * is ignored.
     */
    private JSONArray getInvoiceBatch(JSONObject param, String access_token) {
        JSONArray invoiceList = new JSONArray();
        String jsToken = ImcConfigUtil.getValue("rim_fpzs", "js_wx_token");
        // 前端未传access_token或基础配置未开启js验证时，取缓存或重新获取的accessToken
        if (StringUtils.isBlank(access_token) || !"1".equals(jsToken)) {
            access_token = getWechatAccessToken();
        }
        String url = String.format(WECHAT_GETINVOICE_URL, access_token);
        // Masks the token for logging. The blank check avoids calling replace with an empty target
        // when no token could be obtained.
        String logUrl = StringUtils.isBlank(access_token) ? url
            : url.replace(access_token, String.valueOf(CommonUtils.encrypt(access_token)));
        logger.info("【微信卡包】批量获取发票信息，url：{}，param：{}", logUrl, param);
        try {
            String result = HttpUtil.doPostJson(url, AwsFpyService.newInstance().getProxy(), null, param.toJSONString());
            logger.info("【微信卡包】批量获取发票信息，url：{}，result：{}", logUrl, result);
            JSONObject resultJson = JSONObject.parseObject(result);
            String errcode = resultJson.getString("errcode");
            // Anything but errcode "0", including a missing errcode, becomes a KDBizException;
            // getInvoiceJSON catches the first one to retry.
            if (!StringUtils.equals("0", errcode)) {

                throw new KDBizException(String.format(ResManager.loadKDString("批量获取发票信息失败，原因：%1$s",
                    "WechatCardService_5", "imc-rim-common", new Object[0]),
                    resultJson.getString("errmsg")));

            }
            // May be null when the answer has no item_list; getInvoiceJSON treats null the same as
            // empty.
            invoiceList = resultJson.getJSONArray("item_list");
        } catch (Exception e) {
            logger.error("【微信卡包】批量获取发票信息失败，原因：", e);
            throw new KDBizException(
                String.format(ResManager.loadKDString("批量获取发票信息失败，原因：%1$s", "WechatCardService_5",
                    "imc-rim-common", new Object[0]), e.getMessage()));
        }
        return invoiceList;
    }

    /**
     * Passes null customParams, so each check builds its business parameters from indexPageId.
     */
    public JSONObject convertCheckInfoBatch(JSONArray item_list, String indexPageId) {
        return convertCheckInfoBatch(item_list, indexPageId, null);
    }

    /**
     * 将发票数据转换成查验参数并批量查验
     * 
     * @param item_list
     * @param indexPageId
     * @return
     */
    public JSONObject convertCheckInfoBatch(JSONArray item_list, String indexPageId, Map<String, Object> customParams) {
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("fail", fail);
        if (item_list == null || item_list.isEmpty()) {
            return result;
        }
        List<JSONObject> list = Lists.newArrayListWithExpectedSize(item_list.size());
        // 逐条转换查验所需参数
        for (int i = 0; i < item_list.size(); i++) {
            JSONObject item = item_list.getJSONObject(i);
            logger.info("【微信卡包】微信卡包返回的发票信息，user_info：{}", item);
            JSONObject convertParam = convertCheckInfo(item);
            list.add(convertParam);
        }
        // 查验
        for (JSONObject convertParam : list) {
            JSONObject checkResultJson = check(convertParam, indexPageId, customParams);
            if (!"0000".equals(checkResultJson.getString("errcode"))) {
                // 查验失败的发票带上错误代码和原因放入fail
                convertParam.put("errcode", checkResultJson.getString("errcode"));
                convertParam.put("description", checkResultJson.getString("description"));
                fail.add(convertParam);
            } else {
                success.add(checkResultJson);
            }
        }
        return result;
    }

    /**
     * Maps one getinvoicebatch item to check fields. Amounts are in fen and are turned into yuan,
     * timestamps become yyyyMMdd, the code and number are decided by length, and the PDF upload
     * runs in parallel and is collected at the end.
     */
    private JSONObject convertCheckInfo(JSONObject item) {
        JSONObject user_info = item.getJSONObject("user_info");
        JSONObject checkInfo = new JSONObject();
        // 异步上传pdf文件，转换完参数后再取上传结果
        Future<JSONObject> uploadFuture = null;
        String pdf_url = user_info.getString("pdf_url");
        if (StringUtils.isNotBlank(pdf_url)) {
            try {
                String fileName = UUID.randomUUID() + ".pdf";
                // Download and storage happen on this thread; only the byte upload task goes to
                // the pool. Any failure here is logged and the invoice continues without file
                // URLs.
                String fileId = FileUtils.downLoadAndUpload(pdf_url, fileName);
                InputStream fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileId);
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                // The request context is passed explicitly because the task runs on a pool thread
                // rather than the calling thread.
                uploadFuture = wxUploadThreadPool
                        .submit(new FileByteUploadTask(RequestContext.get(), streamByte, "pdf"));
            } catch (Exception e) {
                logger.error("微信卡包文件处理失败:" + pdf_url, e);
            }
        }

        // 发票金额,原单位分，需要除以100
        String fee = user_info.getString("fee");
        if (StringUtils.isNotBlank(fee)) {
            // Scale 2 with HALF_UP: fee "12345" gives 123.45 and "7" gives 0.07.
            BigDecimal total_amount = new BigDecimal(fee).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            checkInfo.put("total_amount", total_amount);
        }

        String billing_time = user_info.getString("billing_time");
        if (StringUtils.isNotBlank(billing_time)) {
            Long time = Long.parseLong(billing_time);
            // 秒级时间戳转换为毫秒
            if (billing_time.length() < 12) {
                time = time * 1000;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            checkInfo.put("invoice_date", format.format(time));
        }

        // billing_no为20位时是全电发票号码；否则按长度判断billing_no与billing_code哪个是发票代码
        String billing_no = user_info.getString("billing_no");
        String billing_code = user_info.getString("billing_code");
        if (StringUtils.isNotBlank(billing_no)) {
            // Three cases: 20 characters sets only invoice_no and leaves invoice_code unset;
            // longer than 8 treats billing_no as the code and billing_code as the number; 8 or
            // fewer takes billing_no as the number. A blank billing_no sets neither field.
            if (billing_no.length() == 20) {
                checkInfo.put("invoice_no", billing_no);
            } else if (billing_no.length() > 8) {
                checkInfo.put("invoice_code", billing_no);
                checkInfo.put("invoice_no", billing_code);
            } else {
                checkInfo.put("invoice_code", billing_code);
                checkInfo.put("invoice_no", billing_no);
            }
        }

        // 税额,原单位分，需要除以100
        String tax = user_info.getString("tax");
        if (StringUtils.isNotBlank(tax)) {
            BigDecimal total_tax_amount = new BigDecimal(tax).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            checkInfo.put("total_tax_amount", total_tax_amount);
        }

        // 不含税金额,原单位分，需要除以100
        String fee_without_tax = user_info.getString("fee_without_tax");
        if (StringUtils.isNotBlank(fee_without_tax)) {
            BigDecimal invoice_amount = new BigDecimal(fee_without_tax).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            checkInfo.put("invoice_amount", invoice_amount);
        }

        String check_code = user_info.getString("check_code");
        if (StringUtils.isNotBlank(check_code)) {
            checkInfo.put("check_code", check_code);
        }

        String title = user_info.getString("title");
        if (StringUtils.isNotBlank(title)) {
            checkInfo.put("buyer_name", title);
        }

        // Read from the top-level item rather than user_info.
        String payee = item.getString("payee");
        if (StringUtils.isNotBlank(payee)) {
            checkInfo.put("saler_name", payee);
        }
        // Derived from the fields just set, so it must come after the code and number mapping.
        String invoiceType = InvoiceConvertUtils.checkInvoiceType(checkInfo.getString("invoice_code"),
            checkInfo.getString("invoice_no"));
        if (StringUtils.isNotBlank(invoiceType)) {
            checkInfo.put("invoice_type", invoiceType);
        }
        // 获取文件上传结果，设置文件地址
        try {
            if (null != uploadFuture) {
                // Waits at most 15 seconds. A timeout, interruption or task error is only logged,
                // and the invoice is still returned without pdfUrl, imageUrl and snapshotUrl.
                JSONObject uploadResult = uploadFuture.get(15, TimeUnit.SECONDS);
                if (uploadResult != null && "0000".equals(uploadResult.getString("errcode"))) {
                    FileConvertResult fileConvertResult = (FileConvertResult) uploadResult.get("data");
                    checkInfo.put("pdfUrl", fileConvertResult.getPdfUrl());
                    checkInfo.put("imageUrl", fileConvertResult.getImageUrl());
                    checkInfo.put("snapshotUrl", fileConvertResult.getSnapshotUrl());
                }
            }
        } catch (TimeoutException | InterruptedException | ExecutionException e1) {
            logger.info("pdf文件原件上传信息超时.");
        }

        logger.info("【微信卡包】查验结构化参数信息：{}", checkInfo);
        return checkInfo;
    }

    /**
     * Chooses which amount and check code to send by invoice type. A type matching none of the
     * branches returns an empty object, whose missing errcode lands the invoice in fail.
     */
    private JSONObject check(JSONObject checkInfo, String indexPageId, Map<String, Object> customParams) {

        JSONObject checkResultJson = new JSONObject();
        JSONObject businessParam = new JSONObject();
        // A non-null map, even an empty one, replaces the page-based lookup entirely; values are
        // copied, so the caller's map is not modified.
        if (customParams != null) {
            businessParam.putAll(customParams);
        } else {
            businessParam = FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.WEIXIN.getCode());
        }
        // Always overwritten so every check is recorded as this collect type; resource is filled
        // only when the caller gave none.
        businessParam.put("collect_type", CollectTypeEnum.WEIXIN.getCode());
        if (StringUtils.isBlank(businessParam.getString("resource"))) {
            businessParam.put("resource", ResManager.loadKDString("微信卡包","CollectTypeEnum_14","imc-rim-common",new Object[0]));
        }
        String invoice_code = checkInfo.getString("invoice_code");
        String invoice_no = checkInfo.getString("invoice_no");
        String invoice_date = checkInfo.getString("invoice_date");
        BigDecimal total_amount = checkInfo.getBigDecimal("total_amount");
        BigDecimal invoice_amount = checkInfo.getBigDecimal("invoice_amount");
        String check_code = checkInfo.getString("check_code");

        // 20位发票号码为全电发票
        if (invoice_no.length() == 20) {
            checkResultJson = invoiceCollectService.checkInvoiceOfWx("", invoice_no, null, invoice_date, total_amount,
                    "", checkInfo, businessParam);
        } else {
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoice_code, invoice_no);
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // 按校验码查验的发票类型
            if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType)
                    || "15".equals(invoiceType)) {
                // 区块链发票
                if (InvoiceConvertUtils.isBlockChainType(invoice_code, invoice_no)
                        || InvoiceConvertUtils.isYunNanBlockchain(invoice_code, invoice_no)) {
                    // The blockchain path keeps the last 6 characters of the check code and sends
                    // the amount without tax. For example, a 20-character code is cut to its final
                    // 6.
                    if (check_code != null && check_code.length() > 5) {
                        check_code = check_code.substring(check_code.length() - 6);
                    }
                    checkResultJson = invoiceCollectService.checkInvoiceOfWx(invoice_code, invoice_no, invoice_type,
                            invoice_date, invoice_amount, check_code, checkInfo, businessParam);
                } else {
                    // 截取校验码后段
                    if (check_code != null && check_code.length() > 6) {
                        // Keeps the last 7 characters when the code is longer than 6 and sends no
                        // amount, so the check relies on the check code alone.
                        check_code = check_code.substring(check_code.length() - 7);
                    }
                    checkResultJson = invoiceCollectService.checkInvoiceOfWx(invoice_code, invoice_no, invoice_type,
                            invoice_date, null, check_code, checkInfo, businessParam);
                }
            }
            // 按不含税金额查验
            else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                // These types are checked by the amount without tax and send no check code.
                checkResultJson = invoiceCollectService.checkInvoiceOfWx(invoice_code, invoice_no, invoice_type,
                    invoice_date, invoice_amount, null, checkInfo, businessParam);
            } else if ("12".equals(invoiceType)) {// 判断下是否是通行费电子票
                // Types "12" and "13" are both checked by the total amount including tax.
                checkResultJson = invoiceCollectService.checkInvoiceOfWx(invoice_code, invoice_no, invoice_type,
                    invoice_date, total_amount, null, checkInfo, businessParam);
            } else if ("13".equals(invoiceType)) {
                checkResultJson = invoiceCollectService.checkInvoiceOfWx(invoice_code, invoice_no, invoice_type,
                    invoice_date, total_amount, null, checkInfo, businessParam);
            }
        }
        logger.info("【微信卡包】微信卡包查验结果：" + checkResultJson);
        return checkResultJson;
    }
}
