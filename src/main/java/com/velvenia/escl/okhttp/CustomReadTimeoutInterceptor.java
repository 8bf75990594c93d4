package com.velvenia.escl.okhttp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives a request the read timeout named in its {@value #HEADER} header (seconds) and strips the
 * header before sending. A scanner answers NextDocument only once the page is scanned, which takes
 * far longer than other requests.
 */
public class CustomReadTimeoutInterceptor implements Interceptor {
    public static final String HEADER = "X-Read-Timeout-Seconds";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String seconds = request.header(HEADER);
        if (seconds == null) {
            return chain.proceed(request);
        }
        return chain.withReadTimeout(Integer.parseInt(seconds), TimeUnit.SECONDS)
                .proceed(request.newBuilder().removeHeader(HEADER).build());
    }
}
