package com.velvenia.utils;

import com.google.inject.Singleton;
import com.velvenia.environment.Environment;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Credentials;
import okhttp3.Request;

/**
 * The connector's credentials toward the cloud: the stored API key id and key.
 */
@Singleton
public class HttpAuthorization {

    /**
     * A GET request for the URL, carrying "Authorization: Basic base64(apiKeyId:apiKey)" when an
     * API key is stored.
     */
    public Request buildRequest(URL url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (Environment.API_KEY_ID.isPresent() && Environment.API_KEY.isPresent()) {
            builder.header("Authorization", Credentials.basic(Environment.API_KEY_ID.get(), Environment.API_KEY.get()));
        }
        return builder.build();
    }

    /**
     * The socket.io connection query, values URL-encoded: "connectorId=..&apiKeyId=..&apiKey=.."
     * with the stored values, or before migration (no API key id) "applicationId=..".
     */
    public static String getSocketQuery() {
        Map<String, String> query = new LinkedHashMap<>();
        if (Environment.API_KEY_ID.isPresent()) {
            Environment.CONNECTOR_ID.ifPresent(id -> query.put("connectorId", id));
            query.put("apiKeyId", Environment.API_KEY_ID.get());
            Environment.API_KEY.ifPresent(key -> query.put("apiKey", key));
        } else if (Environment.getApplicationId() != null) {
            query.put("applicationId", Environment.getApplicationId());
        }
        return query.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
