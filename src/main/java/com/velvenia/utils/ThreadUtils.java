package com.velvenia.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One global pool of daemon threads for work that runs beside the caller.
 */
public final class ThreadUtils {
    private static final ExecutorService GLOBAL_EXECUTOR =
            Executors.newCachedThreadPool(VelveniaThreadFactory.newThreadFactory("global"));

    private ThreadUtils() {}

    public static <T> Future<T> submit(Callable<T> task) {
        return GLOBAL_EXECUTOR.submit(task);
    }

    public static void run(Runnable task) {
        GLOBAL_EXECUTOR.execute(task);
    }

    /**
     * Interrupts running tasks and rejects new ones; does not wait, so a task may call it.
     */
    public static void shutdownGlobalExecutor() {
        GLOBAL_EXECUTOR.shutdownNow();
    }
}
