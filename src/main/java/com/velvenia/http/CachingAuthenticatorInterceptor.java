package com.velvenia.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Answers a 401 through the authenticator and remembers, per host and port, the Authorization
 * header that was accepted, so later calls there carry it from the start. When a remembered header
 * is refused it is forgotten and the call goes through the authenticator again.
 */
public class CachingAuthenticatorInterceptor implements Interceptor {

    private final Authenticator authenticator;
    private final Map<String, String> authorizations = new ConcurrentHashMap<>();

    public CachingAuthenticatorInterceptor(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request request = chain.request();
        String origin = request.url().host() + ":" + request.url().port();
        String cached = authorizations.get(origin);
        if (cached != null && request.header("Authorization") == null) {
            Response response = chain.proceed(request.newBuilder().header("Authorization", cached).build());
            if (response.code() != 401) {
                return response;
            }
            response.close();
            authorizations.remove(origin, cached);
        }

        Response response = chain.proceed(request);
        if (response.code() != 401) {
            return response;
        }
        Request authenticated = authenticator.authenticate(chain.connection() == null ? null : chain.connection().route(), response);
        if (authenticated == null) {
            return response;
        }
        response.close();
        Response retried = chain.proceed(authenticated);
        String authorization = authenticated.header("Authorization");
        if (authorization != null && retried.code() != 401) {
            authorizations.put(origin, authorization);
        }
        return retried;
    }
}
