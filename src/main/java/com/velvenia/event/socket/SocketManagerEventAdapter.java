/*
 * Registers a lambda on the manager for each of its events and converts the raw listener arguments
 * into typed values. Missing or wrongly typed arguments fall back to defaults: null, the text
 * "null", or 0. Every callback then goes to the given handler.
 */
package com.velvenia.event.socket;

import io.socket.client.Manager;

/**
 * Routes a socket.io manager's events to a {@link DefaultSocketManagerEventHandler}.
 */
public final class SocketManagerEventAdapter {
    private SocketManagerEventAdapter() {}

    public static void addListener(Manager manager, DefaultSocketManagerEventHandler handler) {
        manager.on(Manager.EVENT_OPEN, args -> handler.onConnect());
        // The manager reports its close by the client as "forced close", which socket.io names
        // "io client disconnect".
        manager.on(Manager.EVENT_CLOSE, args -> {
            // With no argument, String.valueOf yields the string "null", which is passed on
            // unchanged.
            String reason = String.valueOf(arg(args));
            handler.onClose("forced close".equals(reason) ? "io client disconnect" : reason);
        });
        manager.on(Manager.EVENT_ERROR, args -> handler.onError(arg(args)));
        manager.on(Manager.EVENT_RECONNECT, args -> handler.onReconnect(intArg(args)));
        manager.on(Manager.EVENT_RECONNECT_ATTEMPT, args -> handler.onReconnectAttempt(intArg(args)));
        manager.on(Manager.EVENT_RECONNECT_FAILED, args -> handler.onReconnectFailed());
        manager.on(Manager.EVENT_RECONNECT_ERROR, args -> handler.onReconnectError(
                arg(args) instanceof Exception e ? e : new Exception(String.valueOf(arg(args)))));
    }

    private static Object arg(Object[] args) {
        // Listeners may fire with no arguments; null stands in for the missing first one.
        return args.length > 0 ? args[0] : null;
    }

    private static int intArg(Object[] args) {
        // A missing or non-numeric argument counts as 0.
        return arg(args) instanceof Number n ? n.intValue() : 0;
    }
}
