package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The app's shared (distributed) cache of text values, with timeouts in seconds. Besides plain
 * values it keeps queues (lpush at the head, rpop at the tail, so the first pushed is the first
 * popped) and counters; both are stored as text and changed under a distributed lock so that
 * concurrent callers do not lose updates.
 */
public class CacheHelper {

    private static final String REGION = "imc_rim";

    /** The longest timeout the cache takes, for values kept until removed. */
    private static final int NO_TIMEOUT = Integer.MAX_VALUE;

    private static final String LOCK_PREFIX = "rim_cache_lock_";

    /** How long a change of a queue or counter waits for its lock, in seconds. */
    private static final int LOCK_WAIT_SECONDS = 5;

    private CacheHelper() {
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION,
            new DistributeCacheHAPolicy(true, true));
    }

    public static String get(String key) {
        return getCache().get(key);
    }

    /**
     * Keeps the value until it is removed or replaced.
     */
    public static void put(String key, String value) {
        getCache().put(key, value, NO_TIMEOUT);
    }

    /**
     * Keeps the value for timeout seconds.
     */
    public static void put(String key, String value, int timeout) {
        getCache().put(key, value, timeout);
    }

    public static void remove(String key) {
        getCache().remove(key);
    }

    /**
     * Pushes the values at the head of the queue under key, one after the other.
     */
    public static void lpush(String key, String... values) {
        if (values == null || values.length == 0) {
            return;
        }
        locked(key, () -> {
            List<String> list = readList(key);
            for (String value : values) {
                // Each value goes to the head: lpush(k, "a", "b") gives [b, a], so rpop returns a
                // first.
                list.add(0, value);
            }
            // The queue is kept with no timeout.
            put(key, JSON.toJSONString(list));
            return null;
        });
    }

    /**
     * Takes the value at the tail of the queue under key; null when the queue is empty.
     */
    public static String rpop(String key) {
        return locked(key, () -> {
            List<String> list = readList(key);
            if (list.isEmpty()) {
                return null;
            }
            String value = list.remove(list.size() - 1);
            // An emptied queue is removed rather than stored as "[]"; readList reads both as
            // empty.
            if (list.isEmpty()) {
                remove(key);
            } else {
                put(key, JSON.toJSONString(list));
            }
            return value;
        });
    }

    /**
     * The number of values in the queue under key.
     */
    public static Long getLlen(String key) {
        // This count is read without the lock, so it may miss a change in progress.
        return (long) readList(key).size();
    }

    /**
     * Adds one to the counter under key (a missing counter counts as 0), keeps it for timeout
     * seconds and gives the new value.
     */
    public static long inc(String key, int timeout) {
        return add(key, 1L, timeout);
    }

    /**
     * Takes one from the counter under key, keeps it for timeout seconds and gives the new value.
     */
    public static long decr(String key, int timeout) {
        return add(key, -1L, timeout);
    }

    private static long add(String key, long delta, int timeout) {
        return locked(key, () -> {
            String value = get(key);
            long count = 0L;
            if (value != null && !value.trim().isEmpty()) {
                try {
                    count = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    // A counter whose text is not a number starts again from 0.
                    count = 0L;
                }
            }
            count += delta;
            // Every change restarts the timeout, so the counter lives timeout seconds after its
            // last change.
            put(key, String.valueOf(count), timeout);
            return count;
        });
    }

    /**
     * Runs the change while holding the key's lock; when the lock is not had within the wait, the
     * change runs all the same rather than being lost.
     */
    private static <T> T locked(String key, Supplier<T> change) {
        // The lock name is the key with a prefix, so each key is changed under its own lock.
        return LockUtils.lock(LOCK_PREFIX + key, "CacheHelper", LOCK_WAIT_SECONDS, change, change);
    }

    private static List<String> readList(String key) {
        String value = get(key);
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Queues are stored as a JSON array of strings.
        return JSON.parseArray(value, String.class);
    }
}
