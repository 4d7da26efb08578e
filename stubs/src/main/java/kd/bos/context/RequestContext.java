/*
 * Stand-in for the host platform: the context of the running request (user, org, tenant, account,
 * session, language). Each thread has its own; a thread without one gets the default user, org and
 * tenant of the host's settings file host.properties.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import stubs.host.HostSettings;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private long orgId;
    private String tenantId;
    private String accountId;
    private String traceId;
    private String globalSessionId;
    private Lang lang;
    private String client;
    private String loginIP;

    private RequestContext() {
    }

    private static RequestContext createDefault() {
        RequestContext rc = new RequestContext();
        rc.userId = HostSettings.get("context.user.id", "100000");
        rc.userName = HostSettings.get("context.user.name", "administrator");
        rc.orgId = Long.parseLong(HostSettings.get("context.org.id", "100000"));
        rc.tenantId = HostSettings.get("context.tenant.id", "rim-tenant");
        rc.accountId = HostSettings.get("context.account.id", "rim-account");
        rc.lang = Lang.valueOf(HostSettings.get("context.lang", Lang.zh_CN.name()));
        rc.client = HostSettings.get("context.client", "web");
        rc.loginIP = HostSettings.get("context.user.ip", "127.0.0.1");
        rc.traceId = UUID.randomUUID().toString().replace("-", "");
        rc.globalSessionId = UUID.randomUUID().toString().replace("-", "");
        return rc;
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = createDefault();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Makes a copy of the given context the context of the current thread and returns the copy. */
    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext rc = new RequestContext();
        rc.userId = source.userId;
        rc.userName = source.userName;
        rc.orgId = source.orgId;
        rc.tenantId = source.tenantId;
        rc.accountId = source.accountId;
        rc.traceId = source.traceId;
        rc.globalSessionId = source.globalSessionId;
        rc.lang = source.lang;
        rc.client = source.client;
        rc.loginIP = source.loginIP;
        CURRENT.set(rc);
        return rc;
    }

    /** Starts a new request on the current thread: a copy of its context under a new trace id (each request has its own). */
    public static RequestContext newRequest() {
        RequestContext rc = copyAndSet(get());
        rc.traceId = UUID.randomUUID().toString().replace("-", "");
        return rc;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    /** The host's address with a trailing slash, e.g. http://127.0.0.1:8080/ierp/ */
    public String getClientFullContextPath() {
        return HostSettings.domainUrl() + "/";
    }
}
