/*
 * The fluent methods only set flags, and build() applies them to a new OkHttpClient.Builder on
 * each call. Callers can then add interceptors or timeouts before building the client. Without
 * either flag, the result is a plain OkHttp builder with its default trust checks and dispatcher
 * limits.
 */
package com.velvenia.http;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Builds an OkHttpClient.Builder for devices on the local network, which often have self-signed
 * certificates and may serve many calls at once.
 */
public class CustomOkHttpClientBuilderBuilder {

    /**
     * OkHttp reads a zero timeout as none.
     */
    public static final Duration NO_TIMEOUT = Duration.ZERO;

    private boolean ignoreSslErrors = false;
    private boolean unlimitedConcurrentRequests = false;

    /**
     * Accepts any certificate and host name.
     */
    public CustomOkHttpClientBuilderBuilder ignoreSslErrors() {
        this.ignoreSslErrors = true;
        return this;
    }

    /**
     * Lifts OkHttp's limits of 64 concurrent calls, 5 per host.
     */
    public CustomOkHttpClientBuilderBuilder unlimitedConcurrentRequests() {
        this.unlimitedConcurrentRequests = true;
        return this;
    }

    public OkHttpClient.Builder build() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (ignoreSslErrors) {
            // This trust manager accepts every client and server chain, and it reports no accepted
            // issuers.
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // selects the default source.
                context.init(null, new TrustManager[]{trustAll}, null);
                // OkHttp takes the trust manager together with the socket factory. The hostname
                // verifier returns true for every host.
                builder.sslSocketFactory(context.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, session) -> true);
            } catch (GeneralSecurityException e) {
                // The checked exception is wrapped, so build() declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
        if (unlimitedConcurrentRequests) {
            // A new Dispatcher is made on each build, so raising its limits affects only clients
            // made from this builder.
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(Integer.MAX_VALUE);
            dispatcher.setMaxRequestsPerHost(Integer.MAX_VALUE);
            builder.dispatcher(dispatcher);
        }
        return builder;
    }
}
