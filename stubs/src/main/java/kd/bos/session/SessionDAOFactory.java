/*
 * Stand-in for the host platform: the sessions of the host by session id, kept in this process.
 */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionDAOFactory {

    private static final Map<String, SessionDAO> SESSIONS = new ConcurrentHashMap<>();

    private SessionDAOFactory() {
    }

    /** The session of the id, created on first use. */
    public static SessionDAO getSessionDAO(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, id -> new SessionDAO());
    }
}
