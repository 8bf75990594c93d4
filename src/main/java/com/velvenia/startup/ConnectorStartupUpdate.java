/*
 * Runs as a Guava idle service. startUp hands the report to a task on the global pool, so starting
 * does not wait for the cloud, and shutDown cancels that task with interruption. buildUpdateEvent
 * is passed as a factory, so the event service can build a fresh event whenever it needs one.
 * publishUntilSuccessResponse waits between attempts according to the delay function, and
 * connector_updated is logged only after it returns.
 */
package com.velvenia.startup;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;
import static com.velvenia.utils.json.JsonKeyValuePair.toJsonObject;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;
import com.velvenia.utils.ThreadUtils;

import java.time.Duration;
import java.util.concurrent.Future;

/**
 * Reports the connector to the cloud at start (UPDATE.CONNECTOR, answered by CONNECTOR): its
 * version, OS, server name and address, retrying in the background until the cloud answers.
 */
@Singleton
public class ConnectorStartupUpdate extends AbstractIdleService {

    private final EventService eventService;
    /**
     * Set by startUp and read by shutDown. AbstractIdleService calls shutDown only after startUp
     * has completed, so the field is set by then.
     */
    private Future<?> update;

    @Inject
    public ConnectorStartupUpdate(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    protected void startUp() {
        update = ThreadUtils.submit(() -> {
            // The delay doubles with the attempt number and stops growing at attempt 6. Attempt 0
            // gives 1 s, attempt 3 gives 8 s, and attempt 6 or later gives 64 s.
            eventService.publishUntilSuccessResponse(this::buildUpdateEvent,
                    attempt -> Duration.ofSeconds(1L << Math.min(attempt, 6)));
            Log.info("connector_updated");
            return null;
        });
    }

    @Override
    protected void shutDown() {
        // cancel(true) interrupts the task if it is still retrying or waiting. Once the task has
        // finished, the call has no effect.
        update.cancel(true);
    }

    private Event buildUpdateEvent() {
        return Event.builder()
                .setName(ProducedEventName.UPDATE_CONNECTOR)
                .setExpectedResponses(ConsumedEventName.CONNECTOR)
                .setBody(toJsonObject(
                        kv("version", Environment.VERSION),
                        kv("os",
                                kv("name", Environment.OS_NAME),
                                kv("version", Environment.OS_VERSION),
                                kv("arch", Environment.OS_ARCH),
                                kv("extra", Environment.OS_EXTRA_INFO)),
                        kv("jvmArch", Environment.JVM_ARCH),
                        kv("serverName", Environment.SERVER_NAME),
                        kv("serverAddress", Environment.SERVER_ADDRESS)))
                .build();
    }
}
