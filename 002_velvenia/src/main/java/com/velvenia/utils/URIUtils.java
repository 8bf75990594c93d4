package com.velvenia.utils;

import java.net.URI;

public final class URIUtils {

    private URIUtils() {}

    /**
     * Keeps only path, query and fragment, so "http://host:80/a/b?c" gives "/a/b?c".
     */
    public static URI withoutSchemeAndAuthority(URI uri) {
        StringBuilder result = new StringBuilder(uri.getRawPath() == null ? "" : uri.getRawPath());
        if (uri.getRawQuery() != null) {
            result.append('?').append(uri.getRawQuery());
        }
        if (uri.getRawFragment() != null) {
            result.append('#').append(uri.getRawFragment());
        }
        return URI.create(result.toString());
    }
}
