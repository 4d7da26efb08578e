/*
 * Stand-in for the host platform: thread pools of this process (daemon threads, named after the
 * pool) and one-off background tasks. A thread that calls trackBackground can later wait
 * (awaitBackground) until the tasks it started on any pool, and the tasks those started, have ended.
 */
package kd.bos.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Phaser;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);
    /** The background work that the tasks started on this thread count to (none: not tracked). */
    private static final ThreadLocal<Phaser> OWNER = new ThreadLocal<>();
    private static final ExecutorService ONCE = new TrackingExecutor(0, Integer.MAX_VALUE, new SynchronousQueue<>(), factory("executeOnce"));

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
        return new ThreadPool(new TrackingExecutor(size, size, new LinkedBlockingQueue<>(), factory(name)));
    }

    /** A pool of up to maxSize threads; threads idle for a minute end (down to none). */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(newCachedExecutorService(name, coreSize, maxSize));
    }

    /** An executor of up to maxSize threads; threads idle for a minute end (down to none). */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new TrackingExecutor(maxSize, maxSize, new LinkedBlockingQueue<>(), factory(name));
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

    /** From now on the tasks this thread starts, and the tasks they start, count to this thread's background work. */
    public static void trackBackground() {
        OWNER.set(new Phaser(1));
    }

    /**
     * Waits at most timeoutMillis until the background work this thread tracks has ended, then
     * tracks anew; gives the number of tasks still running (0: all ended).
     */
    public static int awaitBackground(long timeoutMillis) {
        Phaser work = OWNER.get();
        if (work == null) {
            return 0;
        }
        try {
            work.awaitAdvanceInterruptibly(work.arrive(), timeoutMillis, TimeUnit.MILLISECONDS);
            return 0;
        } catch (TimeoutException e) {
            return work.getUnarrivedParties();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return work.getUnarrivedParties();
        } finally {
            trackBackground();
        }
    }

    /** Runs each task as part of the background work of the thread that started it (when tracked). */
    private static final class TrackingExecutor extends ThreadPoolExecutor {

        TrackingExecutor(int coreSize, int maxSize, BlockingQueue<Runnable> queue, ThreadFactory factory) {
            super(coreSize, maxSize, 60L, TimeUnit.SECONDS, queue, factory);
        }

        @Override
        public void execute(Runnable task) {
            Phaser work = OWNER.get();
            if (work == null || work.register() < 0) {
                super.execute(task);
                return;
            }
            try {
                super.execute(() -> {
                    OWNER.set(work);
                    try {
                        task.run();
                    } finally {
                        OWNER.remove();
                        work.arriveAndDeregister();
                    }
                });
            } catch (RuntimeException | Error e) {
                work.arriveAndDeregister();
                throw e;
            }
        }
    }
}
