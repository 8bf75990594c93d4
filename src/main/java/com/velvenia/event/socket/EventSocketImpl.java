/*
 * Sends and receives Event objects over one socket.io connection, encoding outgoing events and
 * decoding incoming ones with EventParser on the "message" channel. The constructor builds the
 * OkHttp client, then the options that point at it, then the socket. It then registers two manager
 * listeners: one records when the connection last closed and one logs lifecycle events. send reads
 * that close time, so emits continue for 30 seconds after a drop and then fail with
 * SocketDisconnected.
 */
package com.velvenia.event.socket;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.event.Event;
import com.velvenia.event.exception.SocketDisconnected;
import com.velvenia.logging.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.emitter.Emitter.Listener;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

@Singleton
public class EventSocketImpl implements EventSocket {
    private static final String EVENT_MESSAGE = "message";

    private final OkHttpClient client;
    private final Socket socket;
    private final EventParser eventParser = new EventParser();
    private final IO.Options connectionOptions;
    /**
     * Maps each consumer passed to on to the socket.io listener built for it, so off can
     * unregister that same wrapper instance.
     */
    private final Map<Consumer<Event>, Listener> eventListenerWrappers = new ConcurrentHashMap<>();
    private static final Duration MAX_DISCONNECT_BUFFERING_DURATION = Duration.ofSeconds(30);
    /**
     * Written from the manager's close callback and read by send on caller threads. Starting at
     * construction time lets sends through during the first 30 seconds, even before any connection
     * exists.
     */
    private volatile Instant connectionTerminatedAt = Instant.now();

    public EventSocketImpl() {
        // Order matters: createConnectionOptions reads this.client and createSocket reads
        // this.connectionOptions, so swapping these assignments would hand null to the socket.io
        // client.
        this.client = createClient();
        this.connectionOptions = createConnectionOptions();
        this.socket = createSocket();

        setupConnectionTracking();
        initializeLogging();
    }

    private OkHttpClient createClient() {
        return new OkHttpClient.Builder().cache(null).build();
    }

    private Socket createSocket() {
        return IO.socket(Environment.WEBSOCKET_URI, this.connectionOptions);
    }

    void connect() {
        this.socket.connect();
    }

    /**
     * Besides disconnecting, removes every socket listener and stops the OkHttp dispatcher
     * executor, after which that client accepts no new asynchronous calls.
     */
    void disconnect() {
        this.socket.disconnect();
        this.socket.off();
        this.client.dispatcher().executorService().shutdownNow();
        this.client.connectionPool().evictAll();
    }

    private IO.Options createConnectionOptions() {
        IO.Options options = new IO.Options();
        options.reconnection = true;
        options.reconnectionAttempts = 0; // 0 means infinite attempts
        // Reconnection waits start at 1000 ms and are capped at 60000 ms; the connect timeout is
        // 30000 ms.
        options.reconnectionDelay = Duration.ofSeconds(1).toMillis();
        options.reconnectionDelayMax = Duration.ofMinutes(1).toMillis();
        options.timeout = Duration.ofSeconds(30).toMillis();
        // One OkHttp client serves both the WebSocket and HTTP call paths, so disconnect releases
        // both through it.
        options.webSocketFactory = this.client;
        options.callFactory = this.client;
        options.transports = new String[] { "websocket" }; // Use WebSocket only
        return options;
    }

    @Override
    public boolean connected() {
        return this.socket.connected();
    }

    @Override
    public void send(Event msg) {
        this.send(EVENT_MESSAGE, this.eventParser.encode(msg));
    }

    @Override
    public void send(String event, Object msg) {
        Duration durationSinceConnectionTermination = Duration.between(this.connectionTerminatedAt, Instant.now());
        // Example: closed at 12:00:00, a send at 12:00:20 gives 20 s, below 30 s, so it is emitted
        // though disconnected; at 12:00:31 it logs a warning and throws SocketDisconnected.
        boolean shouldSend = this.connected() || durationSinceConnectionTermination.compareTo(MAX_DISCONNECT_BUFFERING_DURATION) < 0;

        if (shouldSend) {
            this.socket.emit(event, msg);
        } else {
            Log.warn("dropping_socketio_event", kv("event", event));
            throw new SocketDisconnected();
        }
    }

    @Override
    public void on(Consumer<Event> listener) {
        Listener wrapper = args -> listener.accept(this.eventParser.decode(args));
        this.eventListenerWrappers.put(listener, wrapper);
        this.socket.on(EVENT_MESSAGE, wrapper);
    }

    @Override
    public void off(Consumer<Event> listener) {
        Listener wrapper = this.eventListenerWrappers.remove(listener);
        this.socket.off(EVENT_MESSAGE, wrapper);
    }

    @Override
    public void exclusiveOnce(String event, Emitter.Listener listener) {
        // Removes every listener on this event, including wrappers added through on when the event
        // is "message", then registers one that fires on the next emission only.
        this.socket.off(event);
        this.socket.once(event, listener);
    }

    void updateQuery(String query) {
        this.connectionOptions.query = query;
    }

    private void setupConnectionTracking() {
        SocketManagerEventAdapter.addListener(this.socket.io(), new DefaultSocketManagerEventHandler() {
            @Override
            public void onClose(String reason) {
                // Only closes are tracked; a reconnect leaves this time unchanged, since send
                // checks connected() first.
                connectionTerminatedAt = Instant.now();
            }
        } );
    }

    private void initializeLogging() {
        SocketManagerEventAdapter.addListener(this.socket.io(), new ManagerEventLogger());
    }

    private static class ManagerEventLogger extends DefaultSocketManagerEventHandler {
        @Override
        public void onConnect() {
            Log.info("websocket_connected");
        }

        @Override
        public void onClose(String reason) {
            // Known socket.io close reasons get a normalized tag; a client-initiated disconnect is
            // logged at info level, while server disconnects, ping timeouts and any other reason
            // are logged as errors.
            switch (reason) {
                case "io server disconnect":
                    Log.error("websocket_connection_terminated", kv("reason", "server_disconnect"));
                    break;
                case "io client disconnect":
                    Log.info("websocket_connection_terminated", kv("reason", "client_disconnect"));
                    break;
                case "ping timeout":
                    Log.error("websocket_connection_terminated", kv("reason", "ping_timeout"));
                    break;
                default:
                    Log.error("websocket_connection_terminated", kv("reason", reason));
                    break;
            }
        }

        @Override
        public void onError(Object err) {
            Log.error("websocket_error", kv("class", err.getClass().toString()), kv("error", err.toString()));
        }

        @Override
        public void onReconnect(int attempts) {
            Log.info("websocket_reconnected", kv("attempts", attempts));
        }

        @Override
        public void onReconnectAttempt(int attempt) {
            Log.info("websocket_reconnecting", kv("attempt", attempt));
        }

        @Override
        public void onReconnectFailed() {
            Log.error("websocket_reconnect_failed");
        }

        @Override
        public void onReconnectError(Exception err) {
            Log.error(err, "websocket_reconnect_error");
        }
    }
}
