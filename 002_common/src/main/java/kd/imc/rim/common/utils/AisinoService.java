/*
 * Sends one signed JSON request to the Aisino interface and returns its parsed reply. newInstance
 * reads the address, key, secret and proxy from rim_deduction, so a changed configuration applies
 * from the next instance on. postAppJson builds the URL from that address and the method, signs
 * the body, posts it through the proxy, and in every case passes method, URL, body and result to
 * the asynchronous API log.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.ApiLogHelper;

/**
 * 航信(爱信诺)接口调用：地址与应用信息取自配置 rim_deduction(aisino_url、aisino_appkey、aisino_appsecret、aisino_proxy)，
 * 请求体为 method、nsrsbh、appKey、timestamp、content(业务参数 JSON)与 sign(MD5(appKey+timestamp+content+appSecret))，
 * 答复为 errcode、description、data。
 */
public class AisinoService {

    private static Log LOGGER = LogFactory.getLog(AisinoService.class);

    private static final String CONFIG_TYPE = "rim_deduction";

    private final String baseUrl;

    private final String appKey;

    private final String appSecret;

    private final String proxy;

    private AisinoService() {
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
        this.baseUrl = config.get("aisino_url");
        this.appKey = config.get("aisino_appkey");
        this.appSecret = config.get("aisino_appsecret");
        this.proxy = config.get("aisino_proxy");
    }

    public static AisinoService newInstance() {
        return new AisinoService();
    }

    /**
     * 调用航信接口
     *
     * @param method  接口名，如 jx.invoiceCheck
     * @param orgId   组织
     * @param taxNo   纳税人识别号
     * @param postMap 业务参数
     * @return errcode/description/data，调用失败时 errcode 为 1132
     */
    public JSONObject postAppJson(String method, Long orgId, String taxNo, Map<String, Object> postMap) {
        long startTime = System.currentTimeMillis();
        String url = null;
        String body = null;
        JSONObject result = null;
        try {
            if (StringUtils.isEmpty(baseUrl)) {
                result = new JSONObject();
                result.put("errcode", "1132");
                result.put("description", ResManager.loadKDString("未配置航信接口地址", "AisinoService_0", "imc-rim-common", new Object[0]));
                return result;
            }
            // Joins with exactly one slash, so a configured address that already ends in "/" is
            // not doubled before the method name.
            url = baseUrl.endsWith("/") ? baseUrl + method : baseUrl + "/" + method;
            String content = JSONObject.toJSONString(postMap);
            String timestamp = String.valueOf(System.currentTimeMillis());
            Map<String, Object> request = new LinkedHashMap<>(8);
            request.put("method", method);
            request.put("nsrsbh", taxNo);
            request.put("appKey", appKey);
            request.put("timestamp", timestamp);
            request.put("content", content);
            // The sign is computed over the same timestamp and content strings placed in the body,
            // so the receiver can recompute it from what it gets.
            request.put("sign", MD5.md5Hex(StringUtils.trimToEmpty(appKey) + timestamp + content + StringUtils.trimToEmpty(appSecret)));
            body = JSONObject.toJSONString(request);
            String response = HttpUtil.doPostJson(url, proxy, null, body);
            LOGGER.info("航信接口{}返回:{}-{}", method, orgId, response);
            // An empty reply returns null rather than an error object, so callers must check for
            // null as well as for errcode.
            if (StringUtils.isEmpty(response)) {
                return null;
            }
            result = JSONObject.parseObject(response);
            return result;
        } catch (Exception e) {
            LOGGER.error("航信接口调用失败:" + method, e);
            result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AisinoService_1", "imc-rim-common", new Object[0]));
            return result;
        } finally {
            // url is still null when the address was missing, so the log falls back to baseUrl;
            // result is the object returned, or null.
            ApiLogHelper.asyncSaveLog(method, url == null ? baseUrl : url, body, JSONObject.toJSONString(result), startTime, method);
        }
    }
}
