package com.velvenia.utils;

import com.google.inject.Singleton;
import com.velvenia.environment.Environment;

import java.net.URL;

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
}
