/*
 * Stand-in for the host platform: the caches of the permission service. Permission answers are
 * cached per user, org, form and permission item, and admin answers per user, until cleared (the
 * permission data changes underneath, e.g. by an upgrade that writes the permission tables).
 */
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class CacheMrg {

    private static final Map<String, Object> PERMISSIONS = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> ADMINS = new ConcurrentHashMap<>();

    private CacheMrg() {
    }

    /** The cached permission answer under the key, computed and kept on first use. */
    @SuppressWarnings("unchecked")
    public static <T> T permission(String key, Function<String, T> compute) {
        return (T) PERMISSIONS.computeIfAbsent(key, compute);
    }

    /** The cached admin answer of the user, computed and kept on first use. */
    public static boolean admin(long userId, Function<Long, Boolean> compute) {
        return ADMINS.computeIfAbsent(userId, compute);
    }

    public static void clearAllCache() {
        PERMISSIONS.clear();
        ADMINS.clear();
    }

    public static void clearHasEnableOldAdmin() {
        ADMINS.clear();
    }
}
