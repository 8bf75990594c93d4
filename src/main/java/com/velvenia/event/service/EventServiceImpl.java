/*
 * Sends events over the socket and matches replies to pending requests. The constructor registers
 * onEvent as the socket listener. Each publishForResponse call files a PendingRequest under its
 * correlation id in a concurrent map. An incoming event that removes such an entry completes that
 * request's Single, or fails it with UnexpectedResponseException. All other incoming events are
 * pushed into a serialized PublishSubject, which delivers only to current subscribers.
 */
package com.velvenia.event.service;

import com.google.gson.JsonElement;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.Event;
import com.velvenia.event.exception.UnexpectedResponseException;
import com.velvenia.event.socket.EventSocket;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Sends events over the event socket. An incoming event whose correlation id belongs to a
 * pending publishForResponse answers that request; every other incoming event goes to the event
 * stream.
 */
@Singleton
public class EventServiceImpl implements EventService {
    private final EventSocket socket;
    /**
     * Each entry is removed on the first event carrying its id, or by the cancellable when the
     * Single is disposed or times out.
     */
    private final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * toSerialized makes concurrent onNext calls arriving from socket threads reach subscribers
     * one at a time.
     */
    private final Subject<Event> eventStream = PublishSubject.<Event>create().toSerialized();

    private record PendingRequest(Event request, SingleEmitter<Event> emitter) {}

    @Inject
    public EventServiceImpl(EventSocket socket) {
        this.socket = socket;
        socket.on(this::onEvent);
    }

    private void onEvent(Event event) {
        String correlationId = getCorrelationId(event);
        // Removing the entry means each correlation id answers at most one request; a later event
        // with the same id goes to the stream.
        PendingRequest pending = correlationId == null ? null : pendingRequests.remove(correlationId);
        if (pending == null) {
            eventStream.onNext(event);
        } else if (pending.request().isExpectedResponse(event)) {
            pending.emitter().onSuccess(event);
        } else {
            // tryOnError returns false instead of raising when the Single has already been
            // disposed, for example after its timeout.
            pending.emitter().tryOnError(new UnexpectedResponseException(event));
        }
    }

    private static @Nullable String getCorrelationId(Event event) {
        JsonElement id = event.toJson().getAsJsonObject("meta").get("correlationId");
        // A missing or JSON-null correlationId matches no request.
        return id == null || id.isJsonNull() ? null : id.getAsString();
    }

    /**
     * Sends on subscription and waits at most the event's ttl for the answer.
     */
    @Override
    public Single<Event> publishForResponse(Event event) {
        String correlationId = event.getCorrelationId();
        return Single.<Event>create(emitter -> {
            PendingRequest pending = new PendingRequest(event, emitter);
            // The entry is registered before sending so that a quick reply finds it; put replaces
            // any earlier entry under the same id.
            pendingRequests.put(correlationId, pending);
            // The two-argument remove deletes only this request's entry, never a newer one that
            // reuses the same id.
            emitter.setCancellable(() -> pendingRequests.remove(correlationId, pending));
            socket.send(event);
        }).timeout(event.getTimeToLive().toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void publish(Event event) {
        socket.send(event);
    }

    @Override
    public Observable<Event> getEventStream() {
        return eventStream;
    }

    @Override
    public boolean isConnected() {
        return socket.connected();
    }
}
