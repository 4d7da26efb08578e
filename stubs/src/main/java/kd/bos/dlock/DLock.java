/*
 * Stand-in for the host platform: a lock by name shared by every thread of the process (the host
 * shares it across its nodes). A lock object holds the name while locked; another lock object of
 * the same name waits or fails until it is released. Closing a lock object releases what it holds.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key) {
        return new DLock(key, key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Takes the lock if no other lock object holds the name; never waits. */
    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            if (holder == null || holder == this) {
                HOLDERS.put(key, this);
                return true;
            }
            return false;
        }
    }

    /** Takes the lock, waiting at most the given milliseconds for it. */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDERS) {
            while (!tryLock()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Takes the lock, waiting as long as it takes. */
    public void lock() {
        synchronized (HOLDERS) {
            while (!tryLock()) {
                try {
                    HOLDERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for lock " + key + " (" + description + ")", e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
