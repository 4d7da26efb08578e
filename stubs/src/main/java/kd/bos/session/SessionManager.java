/*
 * Stand-in for the host platform: session helpers.
 */
package kd.bos.session;

public final class SessionManager {

    private SessionManager() {
    }

    /** The CSRF token of the session. */
    public static String getCSRFTokenValue(String sessionId) {
        return SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(new String[] {SessionDAO.CSRF_TOKEN})
                .get(SessionDAO.CSRF_TOKEN);
    }
}
