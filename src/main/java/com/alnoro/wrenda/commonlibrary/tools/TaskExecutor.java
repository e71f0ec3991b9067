package com.alnoro.wrenda.commonlibrary.tools;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs background work (downloads, face detection, gallery scans) on shared pools of daemon threads.
 */
public class TaskExecutor {
    private static final int CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private static Executor sharedExecutor;

    /**
     * Runs the task on the shared pool.
     */
    public static void execute(Runnable task) {
        if (task == null) {
            return;
        }
        getSharedExecutor().execute(task);
    }

    private static synchronized Executor getSharedExecutor() {
        if (sharedExecutor == null) {
            sharedExecutor = getNewThreadPoolExecutor(CORE_POOL_SIZE);
        }
        return sharedExecutor;
    }

    /**
     * A new pool of up to poolSize threads; work beyond them waits in line. Idle threads end after
     * a while.
     */
    public static Executor getNewThreadPoolExecutor(int poolSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new BackgroundThreadFactory());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix = "TaskExecutor-" + poolNumber.getAndIncrement() + "-";

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
