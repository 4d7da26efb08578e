package kd.imc.rim.common.multitenant.service;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * The multi-tenant deployment: when the rim_multi_tenant settings enable it, this tenant keeps no
 * invoices of its own and calls the invoice assistant's open API of the shared (remote) tenant,
 * which names organisations and users by number and reaches files through addresses it can
 * download.
 */
public class MultiTenantService {

    private static final Log LOGGER = LogFactory.getLog(MultiTenantService.class);

    private static final String CONFIG_TYPE = "rim_multi_tenant";

    /** The path of the remote tenant's invoice assistant open API; the service name follows. */
    private static final String OPEN_API_PATH = "/kapi/app/rim/";

    /** How long a file handed to the remote tenant stays downloadable, in seconds. */
    private static final int REMOTE_FILE_TIME_OUT = 2 * 60 * 60;

    /**
     * Reads the settings anew on every call; nothing is cached here.
     */
    public boolean isMultiTenant() {
        return getMultiTenantConfig().isEnable();
    }

    public MultiTenantConfig getMultiTenantConfig() {
        Map<String, String> map = ImcConfigUtil.getValue(CONFIG_TYPE);
        MultiTenantConfig config = new MultiTenantConfig();
        // Only the exact text "1" turns the mode on; any other value, or none, leaves it off.
        config.setEnable("1".equals(map.get("enable")));
        // Trimmed, with one trailing "/" removed, so that base plus OPEN_API_PATH has no double
        // slash.
        config.setBaseUrl(StringUtils.removeEnd(StringUtils.trimToEmpty(map.get("base_url")), "/"));
        config.setAccountId(map.get("account_id"));
        config.setAppId(map.get("app_id"));
        config.setAppSecret(map.get("app_secret"));
        config.setUser(map.get("user"));
        config.setUserType(StringUtils.defaultIfEmpty(map.get("user_type"), "UserName"));
        return config;
    }

    /**
     * Runs the method of the remote open API service with no organisation or user.
     */
    public Object doPost(String service, String method, Object param) {
        // 0 stands for "no organisation or user"; the remote side receives 0, not null.
        return doPost(service, method, param, 0L, 0L);
    }

    /**
     * Runs the method of the remote open API service for the organisation and user and gives its
     * data; a failed call throws KDBizException with the remote message.
     */
    public Object doPost(String service, String method, Object param, Long orgId, Long userId) {
        MultiTenantConfig config = getMultiTenantConfig();
        // TokenService keeps the token for TOKEN_TIME_OUT (thirty minutes), so most calls skip the
        // login round trip.
        String token = new TokenService().login(config);
        if (StringUtils.isEmpty(token)) {
            throw new KDBizException(ResManager.loadKDString("多实例登录失败，请检查多实例配置", "MultiTenantService_0",
                "imc-rim-common"));
        }
        JSONObject body = new JSONObject();
        // These field names match FpzsServiceOpenApiRequest, the form in which the remote tenant
        // reads the body.
        body.put("reqMethod", method);
        body.put("reqParam", param);
        body.put("reqOrgId", orgId);
        body.put("reqUserId", userId);
        Map<String, String> headers = new HashMap<>(2);
        headers.put("access_token", token);
        // For base "X" and service "S" this gives "X/kapi/app/rim/S".
        String url = config.getBaseUrl() + OPEN_API_PATH + service;
        String response = HttpUtil.doPostJson(url, null, headers, JSON.toJSONString(body));
        LOGGER.info("多实例调用{}.{}返回:{}", service, method, response);
        // An empty response counts as a failed call.
        JSONObject result = StringUtils.isEmpty(response) ? null : JSON.parseObject(response);
        if (result == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("多实例调用%s失败", "MultiTenantService_1",
                "imc-rim-common"), method));
        }
        // Either sign is enough: success true, or errorCode "0000" even when success is false or
        // missing.
        boolean success = result.getBooleanValue("success") || "0000".equals(result.getString("errorCode"));
        if (!success) {
            // The remote message comes first; the generic text naming the method is only the
            // fallback.
            throw new KDBizException(StringUtils.defaultIfEmpty(result.getString("message"),
                String.format(ResManager.loadKDString("多实例调用%s失败", "MultiTenantService_1", "imc-rim-common"), method)));
        }
        // Only data is returned, and it may be null even on success.
        return result.get("data");
    }

    /**
     * The number of the organisation, by which the remote tenant knows it; null when unknown.
     */
    public String getOrgNumber(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "number", new QFilter[] {new QFilter("id", "=", orgId)});
        return org == null ? null : org.getString("number");
    }

    /**
     * The number of the user, by which the remote tenant knows it; null when unknown.
     */
    public String getUserNumber(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[] {new QFilter("id", "=", userId)});
        return user == null ? null : user.getString("number");
    }

    /**
     * An address the remote tenant can download the local file from, under the file name given
     * (a file of this tenant's file service is put in the temporary files for two hours); an
     * http address is already one. "" when the file cannot be read.
     */
    public String getRemoteUrl(String localUrl, String fileName) {
        if (StringUtils.isEmpty(localUrl)) {
            return "";
        }
        // Any address starting with "http", including https, is passed through unchanged.
        if (localUrl.startsWith("http")) {
            return localUrl;
        }
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(localUrl)) {
            // Kept for REMOTE_FILE_TIME_OUT, 2 × 60 × 60 = 7200 seconds; after that the remote
            // tenant can no longer fetch it.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, REMOTE_FILE_TIME_OUT);
            if (StringUtils.isNotEmpty(url) && !url.startsWith("http")) {
                // A relative cache path is made absolute with this tenant's domain, adding "/"
                // only when it is missing, so the remote tenant can reach it.
                url = UrlService.getDomainContextUrl() + (url.startsWith("/") ? "" : "/") + url;
            }
            return url;
        } catch (Exception e) {
            // Every failure is logged and turned into "" rather than thrown, so callers have to
            // check for an empty result.
            LOGGER.error("多实例文件转换失败:" + localUrl, e);
            return "";
        }
    }

    /**
     * The remote file downloaded into this tenant's file service; its path there.
     */
    public String getLocalUrl(String remoteUrl) {
        // Empty or non-http values are returned unchanged and taken to be local already.
        if (StringUtils.isEmpty(remoteUrl) || !remoteUrl.startsWith("http")) {
            return remoteUrl;
        }
        return FileUtils.downLoadAndUpload(remoteUrl);
    }

    /**
     * The local paths of the remote files (downloaded through the proxy when proxy), by remote
     * address; addresses not downloaded are left out.
     */
    public Map<String, String> queryLocalUrl(Set<String> remoteUrls, boolean proxy) {
        // Sized to the input; a null set gives an empty map.
        Map<String, String> result = new HashMap<>(remoteUrls == null ? 0 : remoteUrls.size());
        if (remoteUrls == null) {
            return result;
        }
        for (String remoteUrl : remoteUrls) {
            if (StringUtils.isEmpty(remoteUrl) || !remoteUrl.startsWith("http")) {
                continue;
            }
            String localUrl = FileUtils.downLoadAndUpload(remoteUrl, null, proxy);
            // A download that returns empty text or the same address counts as not downloaded and
            // is left out.
            if (StringUtils.isNotEmpty(localUrl) && !localUrl.equals(remoteUrl)) {
                result.put(remoteUrl, localUrl);
            }
        }
        return result;
    }
}
