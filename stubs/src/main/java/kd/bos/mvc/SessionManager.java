/* Stand-in for the host platform: the session of the current user: its open pages by page id and its CSRF token. */
package kd.bos.mvc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormViewHost;
import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with this id, or null when it is not open (any more). */
    public IFormView getView(String pageId) {
        return FormViewHost.getView(pageId);
    }

    /** The CSRF token of a session: made on first request, the same for the session afterwards. */
    public static String getCSRFTokenValue(String globalSessionId) {
        String session = globalSessionId == null ? "" : globalSessionId;
        return CSRF_TOKENS.computeIfAbsent(session, id -> UUID.randomUUID().toString().replace("-", ""));
    }
}
