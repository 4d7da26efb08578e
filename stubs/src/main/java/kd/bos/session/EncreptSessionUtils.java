/*
 * Stand-in for the host platform: lets a URL be opened within the current user's session by
 * adding the session (parameter kdsessionid, the session id in URL-safe Base64) to it.
 */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public final class EncreptSessionUtils {

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        String session = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(RequestContext.get().getGlobalSessionId().getBytes(StandardCharsets.UTF_8));
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "kdsessionid=" + session;
    }
}
