package kd.imc.rim.common.multitenant.service;

import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleDownAndCreateImgService;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Signs this tenant in at the shared (remote) tenant of a multi-tenant deployment, the
 * third-party way (app token, then the user's login), and keeps the access token for a while.
 */
public class TokenService {

    private static final String CACHE_KEY = "rim_multi_tenant_token_";

    /** How long an access token is used, in seconds. */
    private static final int TOKEN_TIME_OUT = 30 * 60;

    /**
     * The access token for the remote tenant; null when the settings are incomplete.
     */
    public String login(MultiTenantConfig config) {
        // The key covers address, data centre and user, so after one of these settings changes a
        // new login is made instead of using the old token.
        String cacheKey = CACHE_KEY + config.getBaseUrl() + "_" + config.getAccountId() + "_" + config.getUser();
        String token = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        token = new FileHandleDownAndCreateImgService().login(config.getBaseUrl(), config.getAppId(),
            config.getAppSecret(), config.getAccountId(), config.getUser(), config.getUserType());
        if (StringUtils.isNotEmpty(token)) {
            // Only a non-empty token is cached, so a failed login is tried again on the next call.
            CacheHelper.put(cacheKey, token, TOKEN_TIME_OUT);
        }
        return token;
    }
}
