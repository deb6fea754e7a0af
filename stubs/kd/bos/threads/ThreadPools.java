// Stand-in for the host platform's thread pools; the host part can wait for every submitted task.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {

    private static final List<Future<?>> SUBMITTED = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, name);
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    static void submitted(Future<?> future) {
        SUBMITTED.add(future);
    }

    /** The host part waits until every task submitted to the pools has finished. */
    public static void awaitAll() throws Exception {
        for (Future<?> future : SUBMITTED) {
            future.get();
            SUBMITTED.remove(future);
        }
    }
}
