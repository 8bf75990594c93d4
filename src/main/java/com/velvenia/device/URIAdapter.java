/*
 * Moshi adapter that parses JSON strings into URIs, wrapping any parse failure in
 * RuntimeException. Writing a URI back to JSON always throws.
 */
package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.net.URI;

public class URIAdapter {
    @FromJson
    URI fromJson(String value) {
        try {
            return new URI(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @ToJson
    String toJson(URI uri) {
        throw new UnsupportedOperationException();
    }
}
