/*
 * Contract for an event transport: implementations supply the two publish calls on a built Event,
 * the incoming event stream and a connection check. The default methods build events with
 * Event.builder and funnel into those two calls. Request-style calls record the expected response
 * name, and reference-style calls copy routing data from an earlier event.
 * publishUntilSuccessResponse wraps the request path in a blocking retry loop.
 */
package com.velvenia.event.service;

import com.google.gson.JsonObject;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.logging.Log;
import com.velvenia.utils.json.JsonKeyValuePair;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.CheckReturnValue;

public interface EventService {
    /**
     * Callers should use the returned Single; the reply is obtained only by subscribing to it or
     * blocking on it.
     */
    @CheckReturnValue
    Single<Event> publishForResponse(Event event);

    void publish(Event event);

    Observable<Event> getEventStream();

    boolean isConnected();

    /**
     * Retries with no limit and returns only on a reply. The supplier is called again on every
     * attempt, so it can build a new event with fresh expiry each time, and retryStrategy receives
     * the zero-based attempt count.
     */
    default Event publishUntilSuccessResponse(Supplier<Event> eventSupplier, Function<Long, Duration> retryStrategy) {
        long attempt = 0;
        while (true) {
            var eventToSend = eventSupplier.get();
            try {
                return publishForResponse(eventToSend).blockingGet();
            } catch (Exception e) {
                Duration retryDuration = retryStrategy.apply(attempt);
                long retryMillis = retryDuration.toMillis();
                Log.error(e,
                        "event_response_exception", JsonKeyValuePair.kv("eventSent", eventToSend.getName()),
                        JsonKeyValuePair.kv("retryingInSeconds", (double) retryMillis / 1000));
                try {
                    Thread.sleep(retryMillis);
                    // The counter advances only after a full sleep: a failure on attempt 0 asks
                    // retryStrategy(0), sleeps, and the next try uses 1.
                    attempt++;
                } catch (InterruptedException ex) {
                    // An interrupt during the wait ends the loop and reaches the caller as a
                    // RuntimeException.
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * A null reference event means the builder's default correlation id and expiry are kept.
     */
    default void publish(ProducedEventName name, JsonKeyValuePair... keyValues) {
        publishWithReference(name, null, keyValues);
    }

    default void publish(ProducedEventName name, JsonObject body) {
        publishWithReference(name, null, body);
    }

    default void publishWithReference(ProducedEventName name, Event referenceEvent, JsonKeyValuePair... keyValues) {
        publishWithReference(name, referenceEvent, JsonKeyValuePair.toJsonObject(keyValues));
    }

    default void publishWithReference(ProducedEventName name, Event referenceEvent, JsonObject body) {
        var event = Event.builder();
        event.setName(name);
        if (referenceEvent != null) {
            event.setReference(referenceEvent);
        }

        event.setBody(body);

        publish(event.build());
    }

    default Single<Event> publishForResponse(ProducedEventName eventName, ConsumedEventName responseName, JsonKeyValuePair... keyValues) {
        return publishForResponse(eventName, responseName, JsonKeyValuePair.toJsonObject(keyValues));
    }

    default Single<Event> publishForResponse(ProducedEventName eventName, ConsumedEventName responseName, JsonObject body) {
        var event = Event.builder();
        event.setName(eventName);
        // Records the response name so the reply can be recognized through isExpectedResponse.
        event.setExpectedResponses(responseName);
        event.setBody(body);

        return publishForResponse(event.build());
    }
}
