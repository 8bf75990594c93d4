/*
 * Guava service that ships stored log entries to the cloud. It schedules sendLogs to run
 * immediately and then with a fixed ten-second delay. On shutdown it cancels the schedule and
 * flushes once more. Because sendLogs is synchronized, the final flush cannot overlap a scheduled
 * run that is still in progress.
 */
package com.velvenia.event.service;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ProducedEventName;
import com.velvenia.logging.Log;
import com.velvenia.registry.LogRegistry;
import com.velvenia.utils.ScheduleUtils;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Every few seconds, while connected, sends the next batch of stored log entries as
 * REGISTER.CONNECTOR.LOGS.V2 {"logs": [...]} and deletes them once sent. Its own failures go to
 * the local log only, so they never feed the batches.
 */
@Singleton
public class RemoteLoggingService extends AbstractIdleService {
    private final EventService eventService;
    private final LogRegistry logRegistry;
    private ScheduledFuture<?> future;

    @Inject
    public RemoteLoggingService(EventService eventService, LogRegistry logRegistry) {
        this.eventService = eventService;
        this.logRegistry = logRegistry;
    }

    @Override
    protected void startUp() {
        future = ScheduleUtils.scheduleWithFixedDelay(0, 10, TimeUnit.SECONDS, this::sendLogs);
    }

    @Override
    protected void shutDown() {
        // cancel(false) lets a running send finish, and the synchronized sendLogs then runs the
        // final flush after it.
        future.cancel(false);
        sendLogs();
    }

    private synchronized void sendLogs() {
        // While disconnected, nothing is read, so stored entries wait for a later run.
        if (!eventService.isConnected()) {
            return;
        }
        try {
            List<JsonObject> batch = logRegistry.getNextBatch();
            if (batch.isEmpty()) {
                return;
            }
            JsonArray logs = new JsonArray();
            batch.forEach(logs::add);
            JsonObject body = new JsonObject();
            body.add("logs", logs);
            eventService.publish(ProducedEventName.REGISTER_CONNECTOR_LOGS_V2, body);
            // Entries are cleared only after publish returns; if publish throws, the catch skips
            // this line and the batch is retried on the next run.
            logRegistry.clearMarkedLogs();
        } catch (RuntimeException e) {
            // The failure is logged at debug level only.
            Log.debug("Sending logs failed: %s", e);
        }
    }
}
