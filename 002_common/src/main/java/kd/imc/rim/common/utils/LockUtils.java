package kd.imc.rim.common.utils;

import java.util.function.Supplier;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Distributed locks named by the MD5 of their key, so that keys of any length and content give
 * lock names of one form.
 */
public class LockUtils {

    private static final Log LOGGER = LogFactory.getLog(LockUtils.class);

    private static final String LOCK_PREFIX = "rim.lock.";

    private LockUtils() {
    }

    /**
     * A lock (not yet taken) named after the MD5 of key, with the description.
     */
    public static DLock createDLockByMd5(String key, String description) {
        return DLock.create(LOCK_PREFIX + MD5.md5Hex(key), description);
    }

    /**
     * Runs action while holding the lock of key; when the lock is not had within waitSeconds the
     * action does not run and the timeout supplier gives the answer.
     */
    public static <T> T lock(String key, String description, int waitSeconds, Supplier<T> action,
        Supplier<T> timeout) {
        // try-with-resources closes the lock object whether or not it was taken.
        try (DLock lock = createDLockByMd5(key, description)) {
            // Seconds to milliseconds; the long literal keeps large waits from overflowing int.
            if (lock.tryLock(waitSeconds * 1000L)) {
                try {
                    return action.get();
                } finally {
                    // Unlocks only after a successful tryLock, and in finally, so an exception
                    // from the action still releases it.
                    lock.unlock();
                }
            }
            LOGGER.info("上锁超时:{}", key);
            // The timeout supplier runs without the lock held.
            return timeout.get();
        }
    }
}
