package kd.imc.rim.common.multitenant.model;

/**
 * Where the shared (remote) invoice tenant of a multi-tenant deployment is reached: its address,
 * data centre (account), and the third-party app and user this tenant signs in with.
 */
public class MultiTenantConfig {

    /** 是否启用多实例 */
    private boolean enable;

    /** 远端地址 */
    private String baseUrl;

    /** 远端数据中心 */
    private String accountId;

    /** 第三方应用 */
    private String appId;

    /** 第三方应用密钥 */
    private String appSecret;

    /** 登录用户 */
    private String user;

    /** 登录用户类型 */
    private String userType;

    /**
     * False unless the enable setting is exactly "1"; see MultiTenantService.getMultiTenantConfig.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * getMultiTenantConfig stores it trimmed and without a trailing "/", because the open API path
     * appended to it begins with "/".
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * getMultiTenantConfig fills in "UserName" when the setting is empty.
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
