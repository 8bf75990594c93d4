package com.velvenia.aspects;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.velvenia.PrintConnector;
import com.velvenia.environment.Environment;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;

/**
 * Acknowledges RESTART.CONNECTOR, stops the connector and ends the process with exit code 0, as
 * after a migration, so that it is started again.
 */
@Singleton
public class RestartConnectorHandler implements SingleEventHandler {
    private final EventService eventService;
    private final Provider<PrintConnector> printConnector;

    @Inject
    public RestartConnectorHandler(EventService eventService, Provider<PrintConnector> printConnector) {
        this.eventService = eventService;
        this.printConnector = printConnector;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.RESTART_CONNECTOR;
    }

    @Override
    public void handle(Event event) {
        eventService.publishWithReference(ProducedEventName.RESTART_CONNECTOR_ACKNOWLEDGED, event);
        Log.info("restarting_connector", kv("reason", "restart_requested"));
        // Stopping shuts down the pool this handler runs on, so the restart runs on its own thread.
        new Thread(() -> {
            printConnector.get().stop();
            Environment.restartConnector(0);
        }, "restart").start();
    }
}
