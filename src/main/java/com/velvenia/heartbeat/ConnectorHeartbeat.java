/*
 * A Guava idle service: startUp schedules beat with no initial delay, then one minute between
 * runs, and shutDown cancels that schedule. The connection is checked on every run, so runs while
 * disconnected publish nothing and do not stop later beats. shutDown needs the future that startUp
 * set.
 */
package com.velvenia.heartbeat;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.utils.ScheduleUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends CONNECTOR.HEARTBEAT every minute while the socket is connected.
 */
@Singleton
public class ConnectorHeartbeat extends AbstractIdleService {
    private final EventService eventService;
    private ScheduledFuture<?> future;

    @Inject
    public ConnectorHeartbeat(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    protected void startUp() {
        future = ScheduleUtils.scheduleWithFixedDelay(0, 1, TimeUnit.MINUTES, this::beat);
    }

    @Override
    protected void shutDown() {
        // false lets a beat that is already running finish instead of interrupting it.
        future.cancel(false);
    }

    private void beat() {
        if (eventService.isConnected()) {
            eventService.publish(ProducedEventName.CONNECTOR_HEARTBEAT);
        }
    }
}
