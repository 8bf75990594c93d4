package com.velvenia.utils;

import com.velvenia.logging.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs periodic work on a shared pool of daemon threads. A run that throws is logged and the
 * schedule goes on.
 */
public final class ScheduleUtils {
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newScheduledThreadPool(4, VelveniaThreadFactory.newThreadFactory("schedule"));

    private ScheduleUtils() {}

    public static ScheduledFuture<?> scheduleWithFixedDelay(long initialDelay, long delay, TimeUnit unit, Runnable task) {
        return SCHEDULER.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.error(e, "scheduled_task_failed");
            }
        }, initialDelay, delay, unit);
    }
}
