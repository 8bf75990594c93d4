/*
 * Guava service that routes events from the event stream to handlers. On start it builds a map
 * from event name to handler and subscribes to the event stream. Each incoming event is looked up
 * by name and run on a separate thread. Handler failures are logged, and JSON-shape failures are
 * also answered with EVENT_MALFORMED referencing the event. Shutdown disposes the subscription.
 */
package com.velvenia.event;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.velvenia.aspects.SingleEventHandler;
import com.velvenia.event.service.EventService;
import com.velvenia.json.exceptions.MissingPropertyException;
import com.velvenia.json.exceptions.UnexpectedJsonTypeException;
import com.velvenia.logging.Log;
import com.velvenia.utils.ThreadUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Dispatches incoming command events to the handler registered for their name, each on a thread
 * of its own so a handler may wait for responses. The handlers are built at start, after the
 * devices are known.
 */
@Singleton
public class EventHandlerService extends AbstractIdleService {
    private final EventService eventService;
    private final Provider<Set<SingleEventHandler>> handlersProvider;
    private Disposable subscription;

    @Inject
    public EventHandlerService(EventService eventService, Provider<Set<SingleEventHandler>> handlersProvider) {
        this.eventService = eventService;
        this.handlersProvider = handlersProvider;
    }

    @Override
    protected void startUp() {
        // Collectors.toMap throws IllegalStateException when two handlers claim the same event
        // name, which makes startUp fail.
        Map<String, SingleEventHandler> handlers = handlersProvider.get().stream()
                .collect(Collectors.toMap(h -> h.getSupportedEvent().eventName(), Function.identity()));
        // The map is captured once by this lambda and never rebuilt, so handlers added later are
        // not seen.
        subscription = eventService.getEventStream().subscribe(event -> ThreadUtils.run(() -> handle(handlers, event)));
    }

    private void handle(Map<String, SingleEventHandler> handlers, Event event) {
        try {
            SingleEventHandler handler = handlers.get(event.getName());
            // An event with no matching handler is only logged; the sender gets no reply.
            if (handler == null) {
                Log.warn("unhandled_event", kv("event", event.getName()));
                return;
            }
            handler.handle(event);
        } catch (Exception e) {
            // The logged name is read directly from the event's JSON meta.name.
            Log.error(e, "event_handling_failed", kv("event", event.toJson().getAsJsonObject("meta").get("name")));
            // Only these three JSON-shape failures are reported back to the sender; any other
            // exception is only logged. String.valueOf turns a null message into "null".
            if (e instanceof MissingPropertyException || e instanceof UnexpectedJsonTypeException || e instanceof JsonParseException) {
                eventService.publishWithReference(ProducedEventName.EVENT_MALFORMED, event, kv("reason", String.valueOf(e.getMessage())));
            }
        }
    }

    @Override
    protected void shutDown() {
        // This assumes startUp has run, because subscription is assigned only there.
        subscription.dispose();
    }
}
