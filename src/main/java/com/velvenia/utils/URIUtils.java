package com.velvenia.utils;

import java.net.URI;

public final class URIUtils {

    private URIUtils() {}

    /**
     * The base with the path appended after one slash, whether or not the base ends in one:
     * "http://host/files/" and "a/b" give "http://host/files/a/b".
     */
    public static URI append(URI base, String path) {
        return URI.create(base.toString().replaceAll("/+$", "") + "/" + path);
    }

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
