/*
 * Controls form opening for anonymous requests, meaning user id "-1", by using short-lived event
 * codes stored through CacheHelper. A caller first registers a code with one of the addEventCode
 * overloads, which writes the key "rim_event_code:" plus the code. The first two overloads also
 * put the code into the custom parameter incode2. When a form opens, preOpenForm lets it through
 * if its id is listed in the anonymous_form config. Otherwise it reads incode2, falling back to
 * eventCode, and cancels the open unless check finds the cache key. Logged-in users are not
 * checked here.
 */
package kd.imc.rim.common.license.service;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class FpzsAnonymousUserService {

    private static Log logger = LogFactory.getLog(FpzsAnonymousUserService.class);

    private static final String eventCodeKey = "eventCode";
    public static final String insideCode = "incode2";
    /**
     * Lifetime given to CacheHelper.put by the first two addEventCode overloads; the third
     * overload takes its lifetime from the caller.
     */
    private static final int timeout = 15;


    public static boolean isAnonymousUser() {
        RequestContext request = RequestContext.get();
        if ("-1".equals(request.getUserId())) {
            return true;
        }
        return false;
    }

    public static void preOpenForm(PreOpenFormEventArgs e) {
        if (isAnonymousUser()) {
            FormShowParameter parameter = e.getFormShowParameter();
            String anonymousForm = RimConfigUtils.getConfig("anonymous_form");
            // The whitelist is used only when both the config value and the form id are non-null;
            // otherwise the event-code check decides.
            if (anonymousForm != null && parameter.getFormId() != null) {
                // Exact match against the form ids listed in the anonymous_form value; a listed form
                // id passes without an event code.
                if (Arrays.asList(anonymousForm.split("[^A-Za-z0-9_]+")).contains(parameter.getFormId())) {
                    //匿名用户允许打开表单放行
                    return;
                }
            }
            Map<String, Object> customParams = parameter.getCustomParams();
            // incode2 takes priority, and eventCode is read only when incode2 is absent; a
            // non-String value under either key throws ClassCastException.
            String code = (String) customParams.get(insideCode);
            if (code == null) {
                code = (String) customParams.get(eventCodeKey);
            }
            // Result 0 leaves the event uncancelled, so the form opens; for example, code "abc"
            // registered earlier gives cache key rim_event_code:abc and check returns 0.
            int result = check(code);
            if (result == 1) {
                e.setCancel(true);
                logger.info("匿名用户操作错误：非法参数,{},{}", parameter.getFormId(), code);
                e.setCancelMessage(ResManager.loadKDString("匿名用户操作错误：非法参数", "FpzsAnonymousUserService_0", "imc-rim-common", new Object[]{}));
            } else if (result == 2) {
                e.setCancel(true);
                logger.info("匿名用户操作错误：参数错误,{},{}", parameter.getFormId(), code);
                e.setCancelMessage(ResManager.loadKDString("匿名用户操作错误：参数错误", "FpzsAnonymousUserService_1", "imc-rim-common", new Object[]{}));
            }
        }
    }


    /**
     * 校验参数是否合法
     *
     * @return 0:合法；1:非法；2:错误；
     */
    public static int check(String eventCode) {
        // A null or empty code returns 1 without touching the cache; a non-empty code whose key is
        // not in the cache returns 2.
        if (StringUtils.isEmpty(eventCode)) {
            return 1;
        }
        // Only whether a value exists matters; its content ("1" when written by this class) is
        // never compared.
        String body = CacheHelper.get("rim_event_code:" + eventCode);
        if (body == null) {
            return 2;
        }
        return 0;
    }


    /**
     * For logged-in users this does nothing: neither the parameter nor the cache entry is written.
     */
    public static void addEventCode(FormShowParameter param, String eventCode) {
        if (isAnonymousUser()) {
            param.setCustomParam(insideCode, eventCode);
            CacheHelper.put("rim_event_code:" + eventCode, "1", timeout);
        }
    }

    /**
     * Same as the overload above, but works on a raw custom-parameter map and returns that same
     * map, changed or not.
     */
    public static Map<String, Object> addEventCode(Map<String, Object> customParams, String eventCode) {
        if (isAnonymousUser()) {
            CacheHelper.put("rim_event_code:" + eventCode, "1", timeout);
            customParams.put(insideCode, eventCode);
        }
        return customParams;
    }

    /**
     * Registers a code with a lifetime chosen by the caller, whatever the current user is, and
     * sets no form parameter.
     */
    public static void addEventCode(String eventCode, int thistimeOut) {
        CacheHelper.put("rim_event_code:" + eventCode, "1", thistimeOut);
    }

}
