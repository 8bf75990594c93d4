package com.velvenia.event.socket;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Connects the event socket with the connector's credentials in its query and disconnects it on
 * stop. A connector not yet migrated (no API key id) identifies itself by its application id.
 */
@Singleton
public class SocketService extends AbstractIdleService {
    private final EventSocketImpl socket;

    @Inject
    public SocketService(EventSocketImpl socket) {
        this.socket = socket;
    }

    @Override
    protected void startUp() {
        socket.updateQuery(getQuery());
        socket.connect();
    }

    @Override
    protected void shutDown() {
        socket.disconnect();
    }

    private static String getQuery() {
        Map<String, String> query = new LinkedHashMap<>();
        if (Environment.API_KEY_ID.isPresent()) {
            query.put("connectorId", Environment.CONNECTOR_ID.orElseThrow());
            query.put("apiKeyId", Environment.API_KEY_ID.get());
            query.put("apiKey", Environment.API_KEY.orElseThrow());
        } else {
            query.put("applicationId", Environment.getApplicationId());
        }
        return query.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
