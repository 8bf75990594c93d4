/*
 * Runs as a Guava idle service. startUp schedules logMetrics right away and then on a five-minute
 * schedule, and shutDown cancels that schedule. Each run writes one log line with heap use, the
 * heap limit, the live thread count and uptime.
 */
package com.velvenia.metrics;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.utils.ScheduleUtils;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Every five minutes logs the process's memory, threads and uptime, so they reach the remote log.
 */
@Singleton
public class ConnectorMetrics extends AbstractIdleService {
    private ScheduledFuture<?> future;

    @Override
    protected void startUp() {
        future = ScheduleUtils.scheduleWithFixedDelay(0, 5, TimeUnit.MINUTES, ConnectorMetrics::logMetrics);
    }

    @Override
    protected void shutDown() {
        // The false argument lets a run that is already logging finish. The future is set in
        // startUp, which the framework runs successfully before it ever calls shutDown.
        future.cancel(false);
    }

    private static void logMetrics() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the heap already reserved minus its free part. Uptime is cut to whole
        // seconds by integer division, so 299999 ms gives 299.
        Log.info("connector_metrics",
                kv("heapUsedBytes", runtime.totalMemory() - runtime.freeMemory()),
                kv("heapMaxBytes", runtime.maxMemory()),
                kv("threads", Thread.activeCount()),
                kv("uptimeSeconds", ManagementFactory.getRuntimeMXBean().getUptime() / 1000));
    }
}
