package com.velvenia.print.microsoftup;

import org.jspecify.annotations.NonNull;

/**
 * Gives a current Microsoft access token for calls to Universal Print.
 */
public interface AccessTokenSupplier {
    @NonNull String getAccessToken();
}
