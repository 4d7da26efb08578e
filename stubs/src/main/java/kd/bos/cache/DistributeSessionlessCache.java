/*
 * Stand-in for the host platform: the cache that the host shares across its nodes and sessions.
 * The stand-in keeps it in this process; an entry put with a timeout is gone after that many
 * seconds.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    /** The value under the key, or null when none was put or it timed out. */
    public String get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    private static final class Entry {
        private final String value;
        private final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
