package com.velvenia.event.socket;

/**
 * Callbacks for the socket.io manager's events; each does nothing unless overridden.
 */
public class DefaultSocketManagerEventHandler {
    public void onConnect() {}

    public void onClose(String reason) {}

    public void onError(Object err) {}

    public void onReconnect(int attempts) {}

    public void onReconnectAttempt(int attempt) {}

    public void onReconnectFailed() {}

    public void onReconnectError(Exception err) {}
}
