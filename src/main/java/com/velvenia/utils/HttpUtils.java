/*
 * Small helpers for OkHttp responses: an enum that matches a status code to its class of a hundred
 * codes, and a body accessor that throws instead of returning null.
 */
package com.velvenia.utils;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jspecify.annotations.NonNull;

public final class HttpUtils
{
    /**
     * Status code class, covering the hundred codes starting at its first code
     */
    public enum StatusCodeClass
    {

        INFORMATIONAL_RESPONSE(100),
        SUCCESS(200),
        REDIRECTION(300),
        CLIENT_ERROR(400),
        SERVER_ERROR(500);

        private final int firstCode;


        StatusCodeClass(int baseCode)
        {
            this.firstCode = baseCode;
        }

        public boolean containsStatusCode(int statusCode)
        {
            // Both bounds are inclusive: CLIENT_ERROR covers 400 to 499, so 404 matches and 500
            // does not.
            int lastCode = this.firstCode + 99;
            return (firstCode <= statusCode) && (statusCode <= lastCode);
        }
    }


    public static @NonNull ResponseBody getBody(Response response)
    {
        ResponseBody body = response.body();
        // A null body becomes an IllegalStateException, so callers can rely on the non-null
        // return.
        if (body == null)
        {
            throw new IllegalStateException("ResponseBody is null; Have 'execute()` been called?");
        }

        return body;
    }
}
