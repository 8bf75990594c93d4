package com.velvenia.escl.okhttp;

import com.velvenia.escl.exceptions.EsclOperationUnsuccessfulException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Turns every response other than 2xx into an {@link EsclOperationUnsuccessfulException} carrying
 * the code, so callers can tell "no more pages" (404) or "busy" (503) from other failures.
 */
public class UnsuccessfulOperationInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.isSuccessful()) {
            return response;
        }
        response.close();
        throw new EsclOperationUnsuccessfulException(chain.request().method(), chain.request().url().toString(), response.code());
    }
}
