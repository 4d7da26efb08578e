/*
 * Stand-in for the host platform: thread pools of this process (daemon threads, named after the
 * pool) and one-off background tasks.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("executeOnce"));

    private ThreadPools() {
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    /** A pool of up to maxSize threads; threads idle for a minute end (down to none). */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(newCachedExecutorService(name, coreSize, maxSize));
    }

    /** An executor of up to maxSize threads; threads idle for a minute end (down to none). */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** Runs the task once on a background thread. */
    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(() -> run(name, task));
    }

    /** Runs the task once on a background thread that has a copy of the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        ONCE.execute(() -> {
            RequestContext.copyAndSet(context);
            run(name, task);
        });
    }

    private static void run(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            LOGGER.error("background task " + name + " failed", e);
        }
    }
}
