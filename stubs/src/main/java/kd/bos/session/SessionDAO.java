/*
 * Stand-in for the host platform: the attributes of one user session. A session gets its CSRF
 * token (attribute kdCsrfToken) when it is created.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {

    static final String CSRF_TOKEN = "kdCsrfToken";

    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    SessionDAO() {
        attributes.put(CSRF_TOKEN, UUID.randomUUID().toString().replace("-", ""));
    }

    /** The values of the given attributes that the session holds. */
    public Map<String, String> getAttributesAsMap(String[] keys) {
        Map<String, String> values = new HashMap<>(keys.length);
        for (String key : keys) {
            String value = attributes.get(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }
}
