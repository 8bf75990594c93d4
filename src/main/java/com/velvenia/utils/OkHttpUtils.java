package com.velvenia.utils;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.tinylog.Logger;

public final class OkHttpUtils {

    private OkHttpUtils() {}

    /**
     * Logs each request and response line at debug level; returns the same builder.
     */
    public static OkHttpClient.Builder addLoggingInterceptor(OkHttpClient.Builder builder) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Logger.debug("{}", message));
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return builder.addInterceptor(interceptor);
    }
}
