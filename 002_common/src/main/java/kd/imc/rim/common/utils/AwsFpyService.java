/*
 * Calls an invoice cloud HTTP API: it builds request URLs from a configured base URL and a message
 * type, gets access tokens, can AES-encrypt JSON bodies, posts them, and turns failures into an
 * errcode/description JSON result. The constructor reads client credentials, base URL, proxy and a
 * unit-test flag from a named configuration group, falling back to the default group. Organization
 * calls get a token through getAccessToken(Long) and tax-number calls through
 * getTenantAccessToken(String). Both cache the token and also cache its encryption key under that
 * token, so encryptByToken and encryptByTenantToken find a key only after the matching token call,
 * within the same cache lifetime. The message-type post methods other than postCheckInvoice write
 * an async API log in a finally block.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ApiLogHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.message.exception.MsgException;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.codec.binary.Base64;

/**
 * 发票云接口调用
 */
public class AwsFpyService {

    private static Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    private String baseUrl;

    private String proxy;

    /**
     * When true, each entry point first asks CommonUtils.getUnitTestResult for a canned response,
     * and uses it in place of the real call whenever it is non-empty.
     */
    private boolean unitTest = false;

    /**
     * Holds the message type of the most recent call on this instance, set by the message-type
     * post methods and by getUrl. The low-level postAppJson(url, body, ...) reads it to pick its
     * canned unit-test result.
     */
    private String msgType;

    /**
     * Cache key prefixes: TOKEN_CACHE + orgId holds an organization token and TENANT_TOKEN_CACHE +
     * clientId holds a tenant token. ACCOUNT_CACHE + taxNo is read by getAllEaccount.
     */
    private static String TOKEN_CACHE = "rim_aws_fpy_token:";
    private static String TENANT_TOKEN_CACHE = "rim_tenant_fpy_aws_token:";
    private static String ACCOUNT_CACHE = "rim_aws_fpy_account:";

    /**
     * Both prefixes are followed by an access token, so each encryption key is found through the
     * token it was issued with: tenant tokens use the first prefix and organization tokens the
     * second.
     */
    private static String TENANT_EN_KEY_CACHE = "rim_tenant_en_key:";
    private static String ENCRYPT_KEY_CACHE = "rim_encrypt_key:";

    /**
     * 10 * 60 = 600, the timeout passed to the cache for organization tokens and their keys.
     */
    private static int CACHE_TIME_OUT = 10 * 60;

    /**
     * 60 * 60 * 24 = 86400, the timeout for tenant tokens and their keys, 144 times the
     * organization timeout.
     */
    private static int TENANT_CACHE_TIME_OUT = 60 * 60 * 24;

    /**
     * Default configuration group, used when no type is given and also when the requested group
     * yields no url.
     */
    private static String config_type = "dim_imc_config_fpy";

    /**
     * Built once in the constructor with client_id, client_secret, encrypt_key, type, baseUrl and
     * proxy. getAwsConfig returns it when its type is "1" or when no organization row is found.
     */
    private JSONObject globalConfig;

    /**
     * Resolves the configuration group in two steps. If the requested group is empty or has no
     * url, the default group is loaded and its key prefix is used from then on. With no url in
     * either group, a hard-coded address is used. The credentials are trimmed and stored in
     * globalConfig, and unitTest is set only by the exact value "1".
     */
    private AwsFpyService(String configType) {
        if (StringUtils.isEmpty(configType)) {
            configType = config_type;
        }
        // Each setting is looked up first by its short key and then by its prefixed key, for
        // example "url" and then "dim_imc_config_fpy_url".
        Map<String, String> map = ImcConfigUtil.getValue(configType);
        // Example: for group "x" with neither "url" nor "x_url", the default group is reloaded and
        // later lookups use "dim_imc_config_fpy_" keys. If the group already is the default, no
        // reload happens.
        if ((map.isEmpty() || StringUtils.isEmpty(getValue(map, "url", configType + "_url")))
            && !config_type.equals(configType)) {
            map = ImcConfigUtil.getValue(config_type);
            configType = config_type;
        }
        String url = getValue(map, "url", configType + "_url");
        if (StringUtils.isEmpty(url)) {
            url = "https://api-dev.invoice-cloud.example/test";
        }
        String proxy = getValue(map, "proxy", configType + "_proxy");
        this.baseUrl = url;
        this.proxy = proxy;

        String clientId = getValue(map, "clientid", configType + "_clientid");
        String clientSecret = getValue(map, "clientsecret", configType + "_clientsecret");
        String encryptKey = getValue(map, "encryptkey", configType + "_encryptkey");
        String type = getValue(map, "type", configType + "_type");
        String unittest = getValue(map, "unittest", configType + "_unittest");

        // Only the three credentials are trimmed; type and proxy are stored as read.
        JSONObject result = new JSONObject();
        result.put("client_id", StringUtils.trim(clientId));
        result.put("client_secret", StringUtils.trim(clientSecret));
        result.put("encrypt_key", StringUtils.trim(encryptKey));
        result.put("type", type);
        result.put("baseUrl", url);
        result.put("proxy", proxy);
        this.globalConfig = result;
        unitTest = "1".equals(unittest);
    }


    /**
     * A null or empty type ends up with the default configuration group, through the constructor.
     */
    public static AwsFpyService newInstance(String type) {
        return new AwsFpyService(type);
    }

    @SdkDeprecated
    public static AwsFpyService newInstance() {
        return new AwsFpyService(config_type);
    }

    /**
     * Adds traceId and tenantId to the caller's map itself before serializing it. A null body is
     * passed on without these fields.
     */
    public JSONObject postAppJson(String msgType, Long orgId, Map<String, Object> body, Map<String, Object> params) {
        if (body != null){
            body.put("traceId", RequestContext.get().getTraceId());
            body.put("tenantId", RequestContext.get().getTenantId());
        }
        return postAppJson(msgType, orgId, JSONObject.toJSONString(body), params);
    }

    /**
     * Organization-scoped post. It gets a cached or fresh organization token, builds the URL for
     * msgType, appends any extra params, and posts the body unencrypted. Every outcome, including
     * a canned unit-test result, passes through the finally block that writes the API log.
     */
    public JSONObject postAppJson(String msgType, Long orgId, String body, Map<String, Object> params) {
        this.msgType = msgType;
        String url = null;
        JSONObject result = null;
        long startTime = System.currentTimeMillis();
        try {
            String testResult = null;
            if (unitTest) {
                Map<String, Object> param = new HashMap<>(2);
                param.put("body", body);
                testResult = CommonUtils.getUnitTestResult("Aws-", msgType);
            }
            // A non-empty canned result returns before any token is fetched. The finally block
            // still logs it, with the base URL and a null result.
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }
            String token = getAccessToken(orgId);
            url = getUrl(msgType, token);
            // getUrl always returns a URL that already has a query string, so each param is joined
            // with '&' in map iteration order, without URL encoding. Example: {page=1} gives
            // "...?access_token=T&page=1".
            if (!CollectionUtils.isEmpty(params)) {
                StringBuilder builder = new StringBuilder(url);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.append('&').append(entry.getKey()).append('=').append(entry.getValue());
                }
                url = builder.toString();
            }

            result = postAppJson(url, body);
            return result;
        } catch (Exception e) {
            LOGGER.info("请求发票云error:{}-{}", url, e);
            result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }

            return result;
        } finally {
            // If the failure came before the URL was built, the base URL is logged in its place.
            if (StringUtils.isEmpty(url)) {
                url = baseUrl;
            }
            ApiLogHelper.asyncSaveLog(msgType, url, body, JSONObject.toJSONString(result), startTime, msgType);
        }
    }

    /**
     * Same as the four-argument form with no extra query params.
     */
    public JSONObject postAppJson(String msgType, Long orgId, Map<String, Object> body) {
        return postAppJson(msgType, orgId, body, null);
    }

    /**
     * Organization-scoped post with an encrypted body. body must be non-null, because trace fields
     * are put into it before encryption. The token has to be fetched first, because encryptByToken
     * looks up the key that getAccessToken(Long) cached under that token.
     */
    public JSONObject postEncryptAppJson(String msgType, Long orgId, Map<String, Object> body) {
        this.msgType = msgType;
        String url = null;
        JSONObject result = null;
        long startTime = System.currentTimeMillis();
        try {
            String testResult = null;
            if (unitTest) {
                Map<String, Object> param = new HashMap<>(2);
                param.put("body", body);
                testResult = CommonUtils.getUnitTestResult("Aws-", msgType, param);
            }
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }
            String token = getAccessToken(orgId);
            url = getUrl(msgType, token);
            body.put("traceId", RequestContext.get().getTraceId());
            body.put("tenantId", RequestContext.get().getTenantId());
            // If the cached key is missing or not 16 characters long, encryptContentByToken
            // returns "" and an empty body is posted.
            String conent = encryptByToken(JSONObject.toJSONString(body), token);

            result = postAppJson(url, conent);
            return result;
        } catch (Exception e) {
            LOGGER.info("请求发票云error:{}-{}", url, e);
            result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }
            return result;
        } finally {
            if (StringUtils.isEmpty(url)) {
                url = baseUrl;
            }
            // The log records the plaintext body with its trace fields, not the ciphertext that
            // was sent.
            ApiLogHelper.asyncSaveLog(msgType, url, JSONObject.toJSONString(body), JSONObject.toJSONString(result), startTime, msgType);
        }
    }

    /**
     * 查验请求， 密钥从组织获取
     *
     * @param msgType
     * @param checkParam
     * @return
     */
    public JSONObject postCheckInvoice(String msgType, CheckParam checkParam) {
        // extMap must hold "orgId". Its value is turned into a string and parsed, so a missing
        // value fails to parse and the catch returns errcode 1132. This method has no unit-test
        // shortcut and writes no API log.
        String url = null;
        Map<String, Object> extMap = checkParam.getExtMap();
        try {
            String token = getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
            url = getUrl(msgType, token);
            // checkParam.toString() must yield a JSON object, so that the trace fields can be
            // added before posting.
            JSONObject checkParamJson = JSONObject.parseObject(checkParam.toString());
            checkParamJson.put("traceId", RequestContext.get().getTraceId());
            checkParamJson.put("tenantId", RequestContext.get().getTenantId());
            return postAppJson(url, checkParamJson.toJSONString());
        } catch (Exception e) {
            LOGGER.info("请求发票云error:{}-{}", url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }
            return result;
        }
    }

    /**
     * 按税号对应的租户调用接口
     *
     * @param msgType
     * @param orgId
     * @param body
     * @param taxNo
     * @return
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, Map<String, Object> body, String taxNo) {
        // Defaults to no extra params and no encryption.
        return postAppJsonByTenant(msgType, orgId, body, null, taxNo, false);
    }

    public JSONObject postAppJsonByTenant(String msgType, Long orgId, Map<String, Object> body, Map<String, Object> params, String taxNo) {
        return postAppJsonByTenant(msgType, orgId, body, params, taxNo, false);
    }

    /**
     * Map form of the "New" tenant post. It adds the trace fields to the caller's map, then
     * delegates with the serialized string.
     */
    public JSONObject postAppJsonByTenantNew(String msgType, Long orgId, Map<String, Object> body, Map<String, Object> params, String taxNo, boolean isEncrypt) {
        if (body != null){
            body.put("traceId", RequestContext.get().getTraceId());
            body.put("tenantId", RequestContext.get().getTenantId());
        }
        return postAppJsonByTenantNew(msgType, orgId, JSONObject.toJSONString(body), params, taxNo, isEncrypt);
    }

    /**
     * Map form of the tax-number tenant post. It adds the trace fields the same way, then
     * delegates with the serialized string.
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, Map<String, Object> body, Map<String, Object> params, String taxNo, boolean isEncrypt) {
        if (body != null){
            body.put("traceId", RequestContext.get().getTraceId());
            body.put("tenantId", RequestContext.get().getTenantId());
        }
        return postAppJsonByTenant(msgType, orgId, JSONObject.toJSONString(body), params, taxNo, isEncrypt);
    }

    /**
     * Gets tenant credentials through the organization route. It posts a timestamped
     * MSG_GET_TENANT request with the organization token, then AES-decrypts the returned data with
     * the organization's encrypt_key. Callers read access_token and tenantEncKey from the parsed
     * result. A decryption failure becomes a PARAM_ERROR MsgException, and a non-"0000" errcode a
     * MsgException with the server's code.
     */
    public JSONObject getTenantAccessToken(Long orgId) throws IOException {
        String token = getAccessToken(orgId);
        JSONObject config = getAwsConfig(orgId);
        String encryptkey = config.getString("encrypt_key");
        String url = getUrl("MSG_GET_TENANT", token);

        JSONObject param = new JSONObject();
        param.put("ts", System.currentTimeMillis());

        JSONObject resultObj = postAppJson(url, param.toJSONString());
        if ("0000".equals(resultObj.get("errcode"))) {
            String data = resultObj.getString("data");
            String result = null;
            try {
                result = AesUtil.decryptECB(data, encryptkey);
            } catch (Exception e) {
                LOGGER.info("请求发票云token失败, 解密失败:" + resultObj);
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
            }
            return JSONObject.parseObject(result);
        } else {
            LOGGER.info("请求发票云token失败:" + resultObj);
            throw new MsgException(resultObj.getString("errcode"), resultObj.getString("description"));
        }
    }

    /**
     * Tenant post that gets its tenant token and key through getTenantAccessToken(Long) on each
     * call, with no cache for the tenant token. The key comes from the response and encryption
     * goes through encrypt() directly. Unlike postAppJsonByTenant, it never copies the account
     * into the result and never evicts tokens. taxNo is used only in unit-test mode.
     */
    public JSONObject postAppJsonByTenantNew(String msgType, Long orgId, String body, Map<String, Object> params, String taxNo, boolean isEncrypt) {
        this.msgType = msgType;
        String url = null;
        JSONObject result = null;
        long startTime = System.currentTimeMillis();
        String bodyString = body;
        try {
            String testResult = null;
            if (unitTest) {
                Map<String, Object> param = new HashMap<>(2);
                param.put("body", body);
                param.put("taxNo", taxNo);
                testResult = CommonUtils.getUnitTestResult("Aws-", msgType);
            }
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }
            JSONObject tokenResult = getTenantAccessToken(orgId);

            url = getUrl(msgType, tokenResult.getString("access_token"));
            String entryKey = tokenResult.getString("tenantEncKey");
            if (!CollectionUtils.isEmpty(params)) {
                StringBuilder builder = new StringBuilder(url);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.append('&').append(entry.getKey()).append('=').append(entry.getValue());
                }
                url = builder.toString();
            }
            if (isEncrypt) {
                body = encrypt(body, entryKey);
            }
            // bodyString keeps the plaintext, so both this log line and the API log show the body
            // before encryption.
            LOGGER.info("请求发票云:" + url + " param:" + bodyString);
            result = postAppJson(url, body);
            return result;
        } catch (Exception e) {
            LOGGER.info("请求发票云error:{}-{}", url, e);
            result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
                return result;
            }
            // Reached only for exceptions that are not MsgException, because that case returns
            // above. A KDException's error code and message override the generic 1132 values.
            if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                result.put("errcode", kdException.getErrorCode().getCode());
                result.put("description", kdException.getErrorCode().getMessage());
            }

            return result;
        } finally {
            if (StringUtils.isEmpty(url)) {
                url = baseUrl;
            }
            ApiLogHelper.asyncSaveLog(msgType, url, bodyString, JSONObject.toJSONString(result), startTime, msgType);
        }
    }

    /**
     * Tenant post keyed by tax number. The token comes from getTenantAccessToken(String), and
     * encryption uses the key cached under that token. On a token error, the finally block evicts
     * the cached token so that the next call fetches a new one.
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, String body, Map<String, Object> params, String taxNo, boolean isEncrypt) {
        this.msgType = msgType;
        String url = null;
        JSONObject result = null;
        long startTime = System.currentTimeMillis();
        String bodyString = body;
        String token = "";
        try {
            String testResult = null;
            if (unitTest) {
                Map<String, Object> param = new HashMap<>(2);
                param.put("body", body);
                param.put("taxNo", taxNo);
                testResult = CommonUtils.getUnitTestResult("Aws-", msgType);
            }
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }
            // token stays "" if this call throws, and removeTenantToken then skips removing a key
            // for it.
            token = getTenantAccessToken(taxNo);

            url = getUrl(msgType, token);
            if (!CollectionUtils.isEmpty(params)) {
                StringBuilder builder = new StringBuilder(url);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.append('&').append(entry.getKey()).append('=').append(entry.getValue());
                }
                url = builder.toString();
            }
            if (isEncrypt) {
                body = encryptByTenantToken(body, token);
            }
            result = postAppJson(url, body);
            // Copies "account" from the original plaintext body into the response. This needs
            // bodyString to parse as a JSON object; otherwise the catch returns an error result.
            if (result != null) {
                JSONObject param = JSONObject.parseObject(bodyString);
                result.put("account", param.getString("account"));
            }
            return result;
        } catch (Exception e) {
            LOGGER.info("请求发票云error:{}-{}", url, e);
            result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
                return result;
            }
            if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                result.put("errcode", kdException.getErrorCode().getCode());
                result.put("description", kdException.getErrorCode().getMessage());
            }

            return result;
        } finally {
            if (StringUtils.isEmpty(url)) {
                url = baseUrl;
            }
            // Runs on success and failure alike. It only acts when the result carries the
            // token-error pattern checked in removeTenantToken.
            removeTenantToken(taxNo, token, result);
            ApiLogHelper.asyncSaveLog(msgType, url, bodyString, JSONObject.toJSONString(result), startTime, msgType);
        }
    }

    /**
     * 全电请求
     */
    public JSONObject allEPostAppJson(Long orgId, String taxNo, JSONObject body) {
        // Sends an all-electronic invoice request to the websocket push endpoint, using a tenant
        // token. The body is wrapped as {requestId, data}, where data is replaced by the encrypted
        // body before posting. A tax number without an account returns a NEED_LOGIN result without
        // posting. Timeouts can be configured, and the account is echoed back in the result.
        String url = null;
        long startTime = System.currentTimeMillis();
        String requestString = null;
        String requestPath = "";
        String token = "";
        JSONObject result = null;
        try {
            // body must be non-null. request_path serves as both the unit-test key and the log
            // type of this call.
            requestPath = body.getString("request_path");

            String testResult = null;
            if (unitTest) {
                Map<String, Object> param = new HashMap<>();
                param.put("taxNo", taxNo);
                param.put("body", body);
                testResult = CommonUtils.getUnitTestResult("Aws-", requestPath);
            }
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }
            token = getTenantAccessToken(taxNo);
            StringBuilder urlBuilder = new StringBuilder();
            // The same reqid value goes into both the URL query and the body.
            String reqid = UUID.getReqid();
            // Fixed push path with fpdk_type=4 and operationType=2, plus the token, reqid and
            // taxNo. The token and taxNo are appended without encoding.
            urlBuilder.append(baseUrl).append("/bill-websocket/v2/invoicewebsocket/push")
                    .append('?').append("access_token=").append(token).append("&fpdk_type=4")
                    .append('&').append("operationType=").append("2")
                    .append('&').append("reqid=").append(reqid)
                    .append('&').append("taxNo=").append(taxNo);

            // An optional per-tax-number "name" setting is appended only when it is non-empty.
            String nameConfig = ImcConfigUtil.getValue("websocket_config_name", taxNo);
            if (StringUtils.isNotEmpty(nameConfig)) {
                urlBuilder.append('&').append("name=").append(nameConfig);
            }
            body.put("traceId", RequestContext.get().getTraceId());
            body.put("tenantId", RequestContext.get().getTenantId());
            body.put("reqid", reqid);
            url = urlBuilder.toString();
            // Checked after the token fetch, so a tax number with a tenant config but no account
            // still returns NEED_LOGIN here.
            String allEaccount = getAllEaccount(taxNo);
            if (StringUtils.isEmpty(allEaccount)) {
                return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "AwsFpyService_1", "imc-rim-common", new Object[0]), taxNo));
            }

            body.put("account", allEaccount);
            // 全电参数加密处理
            JSONObject param = new JSONObject();
            param.put("requestId", body.getString("requestId"));

            param.put("data", body);
            requestString = JSONObject.toJSONString(param);
            // 加密处理
            String encryptData = encryptByTenantToken(body.toJSONString(), token);
            param.put("data", encryptData);

            // Expected form is "connect,socket" in milliseconds. For example, "30000,90000" gives
            // 30000 and 90000. A single value, or values below 1, fall back to 20000 and 60000.
            String timeoutconfig = RimConfigUtils.getConfig("rim_rpa", "timeout");
            int connectTimeout = 0;
            int socketTimeout = 0;
            if (StringUtils.isNotEmpty(timeoutconfig)) {
                String[] values = timeoutconfig.trim().split(",");
                if (values.length >= 2) {
                    connectTimeout = BigDecimalUtil.transDecimal(values[0]).intValue();
                    socketTimeout = BigDecimalUtil.transDecimal(values[1]).intValue();
                }
            }
            if (connectTimeout < 1) {
                connectTimeout = 20000;
            }
            if (socketTimeout < 1) {
                socketTimeout = 60000;
            }

            result = postAppJson(url, JSONObject.toJSONString(param), connectTimeout, socketTimeout);
            if (result != null) {
                result.put("account", allEaccount);
            }
            return result;
        } catch (Exception e) {
            LOGGER.info("请求发票云-全电error:{}-{}", CommonUtils.getUrlLog(url), e);
            result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
                return result;
            }
            if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                result.put("errcode", kdException.getErrorCode().getCode());
                result.put("description", kdException.getErrorCode().getMessage());
            }
            return result;
        } finally {
            if (StringUtils.isEmpty(url)) {
                url = baseUrl;
            }
            removeTenantToken(taxNo, token, result);
            // Logged under request_path rather than a message type, using the shorter asyncSaveLog
            // overload.
            ApiLogHelper.asyncSaveLog(requestPath, url, requestString, JSONObject.toJSONString(result), startTime);
        }
    }

    /**
     * Returns the account cached under the tax number if present. Otherwise it asks the bdm
     * AllEInvoiceInputHelper service. A failing call is only logged and yields null, and the
     * looked-up value is not cached here.
     */
    public String getAllEaccount(String taxNo) {
        String cacheKey = ACCOUNT_CACHE + taxNo;
        String account = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(account)) {
            return account;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        try {
            account = (String) DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper", "getInputEleAccount", new Object[]{param});
        } catch (Exception e) {
            LOGGER.info("获取全电账号失败:{}", e);
        }
        return account;
    }

    /**
     * 请求发票云接口
     *
     * @param url
     * @param body
     * @param connectTime 连接超时设置
     * @param readTime    读取超时时间设置 ms
     * @return
     * @throws IOException
     */
    public JSONObject postAppJson(String url, String body, int connectTime, int readTime) throws IOException {
        // Lowest-level POST. In unit-test mode, the msgType field together with url and body
        // selects a canned response. Otherwise it posts through HttpUtil with the configured
        // proxy. A response that is not JSON is logged and returned as null, so callers that read
        // fields directly will fail on it.
        String testResult = null;
        if (unitTest) {
            Map<String, Object> param = new HashMap<>(2);
            param.put("body", body);
            param.put("url", url);
            testResult = CommonUtils.getUnitTestResult("Aws-", msgType, param);
        }
        if (!StringUtils.isEmpty(testResult)) {
            return JSONObject.parseObject(testResult);
        }
        String str = HttpUtil.doPostJson(url, proxy, null, body, connectTime, readTime);
        try {
            return JSONObject.parseObject(str);
        } catch (Exception e) {
            LOGGER.info("postAppJson-Exception:{}-{}", str, e);
            return null;
        }
    }

    /**
     * 请求发票云接口
     *
     * @param url
     * @param body
     * @return
     * @throws IOException
     */
    public JSONObject postAppJson(String url, String body) throws IOException {
        // Default timeouts: 20000 ms to connect and 60000 ms to read.
        return postAppJson(url, body, 20000, 60000);
    }


    /**
     * GET through the configured proxy. It returns null when the response does not parse as JSON,
     * and has no unit-test shortcut.
     */
    public JSONObject getAppJson(String url) throws IOException {
        String str = HttpUtil.doGet(url, proxy);
        try {
            return JSONObject.parseObject(str);
        } catch (Exception e) {
            LOGGER.info("getAppJson-Exception:{}-{}", str, e);
            return null;
        }
    }

    /**
     * 获取token,并缓存
     *
     * @param orgId
     * @return
     * @throws IOException
     */
    public String getAccessToken(Long orgId) throws IOException {

        // The cache key includes orgId as text, so a null orgId shares the key suffix "null".
        String key = TOKEN_CACHE + orgId;
        String token = CacheHelper.get(key);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }

        // A MsgException with code 0001 is thrown only when getAwsConfig returns null.
        JSONObject configResult = getAwsConfig(orgId);
        if (configResult == null) {
            LOGGER.info("当前组织未配置发票云接口参数，请先配置发票云接口参数");
            throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_2", "imc-rim-common", new Object[0]));
        }
        String clientId = configResult.getString("client_id");
        String clientSecret = configResult.getString("client_secret");
        String encrypt_key = configResult.getString("encrypt_key");

        String access_token = getAccessToken(clientId, clientSecret);
        if (StringUtils.isNotEmpty(access_token)) {
            // The encrypt key is stored under the new token with the same timeout, so
            // encryptByToken finds it for as long as the token is cached. An empty token is never
            // cached.
            CacheHelper.put(key, access_token, CACHE_TIME_OUT);
            CacheHelper.put(ENCRYPT_KEY_CACHE + access_token, encrypt_key, CACHE_TIME_OUT);
        }
        return access_token;
    }

    /**
     * Acts only when errcode is "1300" and the description contains the exact uppercase text
     * "TOKEN". It drops the encryption key cached under the token. It then finds the clientid for
     * taxNo in bdm_einvoice_account and drops the tenant token cached under that clientid. This
     * clears the right entry only when that clientid matches the clientId that
     * getTenantAccessToken(String) cached it under.
     */
    public void removeTenantToken(String taxNo, String token, JSONObject result) {
        if (result != null && "1300".equals(result.getString("errcode")) && StringUtils.contains(result.getString("description"), "TOKEN")) {
            if (StringUtils.isNotBlank(token)) {
                CacheHelper.remove(TENANT_EN_KEY_CACHE + token);
            }
            if (StringUtils.isBlank(taxNo)) {
                return;
            }
            QFilter qFilter = new QFilter("taxno", "=", taxNo);
            DynamicObject config = QueryServiceHelper.queryOne("bdm_einvoice_account", "clientid", qFilter.toArray());
            if (config != null) {
                CacheHelper.remove(TENANT_TOKEN_CACHE + config.getString("clientid"));
            }
        }
    }

    /**
     * 根据税号获取关联的客户端信息
     */
    public String getTenantAccessToken(String taxNo) throws IOException {
        // Every call first fetches the tenant config from the bdm service. An empty reply,
        // non-JSON, a non-success result, missing data, or an empty clientId each throw NEED_LOGIN
        // with the same localized message.
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        String config = (String) DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper", "getAwsTenantConfig", new Object[]{param});
        if (StringUtils.isEmpty(config)) {
            throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("未查询到税号%s的aws租户信息，请前往发票云》基础资料》企业管理》数电配置列表，进行升级数电发票", "AwsFpyService_3", "imc-rim-common", new Object[0]), taxNo));
        }
        JSONObject configJson = JSONObject.parseObject(config);
        if (configJson == null) {
            throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("未查询到税号%s的aws租户信息，请前往发票云》基础资料》企业管理》数电配置列表，进行升级数电发票", "AwsFpyService_3", "imc-rim-common", new Object[0]), taxNo));
        }
        if (!ResultContant.isSuccess(configJson) || configJson.get("data") == null) {
            throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("未查询到税号%s的aws租户信息，请前往发票云》基础资料》企业管理》数电配置列表，进行升级数电发票", "AwsFpyService_3", "imc-rim-common", new Object[0]), taxNo));
        }
        JSONObject data = configJson.getJSONObject("data");
        String clientId = data.getString("clientId");
        if (StringUtils.isEmpty(clientId)) {
            throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("未查询到税号%s的aws租户信息，请前往发票云》基础资料》企业管理》数电配置列表，进行升级数电发票", "AwsFpyService_3", "imc-rim-common", new Object[0]), taxNo));
        }
        // The cache is checked only after the config lookup, because the key depends on clientId
        // from that lookup.
        String token = CacheHelper.get(TENANT_TOKEN_CACHE + clientId);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        String clientSecret = data.getString("clientSecret");
        String encrypt_key = data.getString("encryptKey");

        // Fresh tokens and their keys are cached for TENANT_CACHE_TIME_OUT, keyed by clientId and
        // by token respectively.
        String access_token = getAccessToken(clientId, clientSecret);
        if (StringUtils.isNotEmpty(access_token)) {
            CacheHelper.put(TENANT_TOKEN_CACHE + clientId, access_token, TENANT_CACHE_TIME_OUT);
            CacheHelper.put(TENANT_EN_KEY_CACHE + access_token, encrypt_key, TENANT_CACHE_TIME_OUT);
        }
        return access_token;
    }

    /**
     * 获取token
     *
     * @param clientId
     * @param clientSecret
     * @return
     * @throws IOException
     */
    public String getAccessToken(String clientId, String clientSecret) throws IOException {
        // The secret itself is not sent. sign is the MD5 hex of clientId + clientSecret +
        // timestamp; for example, "id", "sec" and "123" sign the text "idsec123". The server
        // receives client_id, sign and timestamp.
        JSONObject param = new JSONObject();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        String url = baseUrl + "/base/oauth/token";
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        JSONObject resultObj = postAppJson(url, param.toJSONString());
        // Only errcode "0000" counts as success. Anything else becomes a MsgException with the
        // server's errcode and description.
        if ("0000".equals(resultObj.get("errcode"))) {
            return resultObj.getString("access_token");
        } else {
            LOGGER.info("请求发票云token失败:" + resultObj);
            throw new MsgException(resultObj.getString("errcode"), resultObj.getString("description"));
        }
    }

    /**
     * A global config of type "1" applies to every organization. Otherwise it takes the enabled
     * er_bd_kdinvoicecloudcfg row for the organization, with trimmed credentials. With no matching
     * row it falls back to the global config, so the result has client fields but no type.
     */
    public JSONObject getAwsConfig(Long orgId) {
        JSONObject globalConfig = getGlobalConfig();
        if (globalConfig != null && "1".equals(globalConfig.get("type"))) {
            return globalConfig;
        }
        QFilter filter = null;
        if (orgId != null) {
            filter = new QFilter("org", "=", orgId);
        }
        boolean enable = true;
        QFilter enableQFilter = new QFilter("enable", "=", enable);
        DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "taxregnum,firmname,client_id,client_secret,encrypt_key", new QFilter[]{filter, enableQFilter});

        if (configResult != null) {
            JSONObject result = new JSONObject();
            result.put("client_id", StringUtils.trim(configResult.getString("client_id")));
            result.put("client_secret", StringUtils.trim(configResult.getString("client_secret")));
            result.put("encrypt_key", StringUtils.trim(configResult.getString("encrypt_key")));
            return result;
        } else {
            //租户配置未找到，返回全局配置
            return globalConfig;
        }
    }

    public JSONObject getGlobalConfig() {
        return globalConfig;
    }

    /**
     * 获取发票云url
     *
     * @param type
     * @param token
     * @return
     */
    public String getUrl(String type, String token) {
        // Also records type in msgType. A type with an event type goes to the shared image-handle
        // endpoint. For example, event type E gives base +
        // "/m3/bill/firmament/img/handle?access_token=T&eventType=E".
        msgType = type;
        String eventType = AwsFpyConstant.getEventType(type);
        if (StringUtils.isNotEmpty(eventType)) {
            return baseUrl + "/m3/bill/firmament/img/handle" + "?access_token=" + token + "&eventType=" + eventType;
        }
        // Otherwise the mapped path is used, and the token is joined with '&' if the path already
        // has a query. For example, "/a?x=1" gives base + "/a?x=1&access_token=T".
        String path = AwsFpyConstant.getUrl(type);
        if (StringUtils.contains(path, "?")) {
            return baseUrl + path + "&access_token=" + token;
        }
        return baseUrl + path + "?access_token=" + token;
    }

    /**
     * Plain URL with no token and no eventType handling.
     */
    public String getUrl(String type) {
        return baseUrl + AwsFpyConstant.getUrl(type);
    }


    /**
     * The key is the one cached by getTenantAccessToken(String). A missing entry becomes the text
     * "null", which fails the 16-character check.
     */
    public String encryptByTenantToken(String content, String token) {
        String encryptkey = CacheHelper.get(TENANT_EN_KEY_CACHE + token) + "";
        return encryptContentByToken(content, encryptkey);
    }

    /**
     * The key is the one cached by getAccessToken(Long), with the same 16-character rule.
     */
    public String encryptByToken(String content, String token) {
        String encryptkey = CacheHelper.get(ENCRYPT_KEY_CACHE + token) + "";
        return encryptContentByToken(content, encryptkey);
    }

    /**
     * 根据秘钥对内容进行加密
     *
     * @param content
     * @param encryptkey
     * @return
     */
    private String encryptContentByToken(String content, String encryptkey) {
        // The check counts characters, not bytes. A key of any other length is logged by its
        // length only and yields "", with no exception.
        if (encryptkey.length() != 16) {
            LOGGER.info("发票云请求参数加密错误：" + encryptkey.length());
            return "";
        }
        return AesUtil.encryptECB(content, encryptkey);
    }

    /**
     * 全电请求， 加密
     */
    public String encrypt(String content, String encryptkey) {
        // Encrypts with a key supplied by the caller rather than one looked up by token.
        return encryptContentByToken(content, encryptkey);
    }

    /**
     * 解密数据
     *
     * @param content
     * @param encryptkey
     * @return
     */
    public String decryptData(String content, String encryptkey) {
        // Mirrors the encryption rule: a key that is not 16 characters returns "". The content is
        // Base64-decoded and decrypted with an AES cipher in mode 2 (Cipher.DECRYPT_MODE). The
        // plaintext is built with the platform default charset, and any failure is wrapped in a
        // MsgException.
        if (encryptkey.length() != 16) {
            LOGGER.info("数据解密错误：" + encryptkey.length());
            return "";
        }
        try {
            byte[] raw = encryptkey.getBytes(StandardCharsets.UTF_8.name());
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            char[] cs2 = new char[]{'E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'};
            Cipher cipher = Cipher.getInstance("AES" + "/" + String.valueOf(cs2));
            cipher.init(2, skeySpec);
            byte[] encrypted = cipher.doFinal(new Base64().decode(content));
            return new String(encrypted);
        } catch (Exception e) {
            LOGGER.info("数据解密失败失败{}", e);
            throw new MsgException(e, ResManager.loadKDString("数据解密失败", "AwsFpyService_5", "imc-rim-common", new Object[0]));
        }
    }

    @SdkDeprecated
    public String getProxy() {
        return proxy;
    }

    /**
     * Returns the first key whose value is non-null, so an empty string stops the search. For
     * example, an empty "url" hides "x_url", and the constructor then falls back on the empty
     * result.
     */
    public static String getValue(Map<String, String> map, String... keys) {
        for (String key : keys) {
            String value = map.get(key);
            if (value != null) return value;
        }
        return null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
