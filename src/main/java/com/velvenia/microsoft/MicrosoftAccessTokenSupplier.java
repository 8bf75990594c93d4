/*
 * Adapts a single process-wide MicrosoftAuthentication to AccessTokenSupplier. initialize must run
 * once before any getAccessToken call, and every instance shares the same static reference.
 */
package com.velvenia.microsoft;

import com.velvenia.print.microsoftup.AccessTokenSupplier;

import org.jspecify.annotations.NonNull;

public class MicrosoftAccessTokenSupplier implements AccessTokenSupplier {

    private static MicrosoftAuthentication microsoftAuthentication = null;

    /**
     * A second call with a non-null value already stored throws. Passing null leaves the supplier
     * uninitialized, so a later call still succeeds.
     */
    public static void initialize(MicrosoftAuthentication microsoftAuthentication) {
        if (MicrosoftAccessTokenSupplier.microsoftAuthentication != null) {
            throw new IllegalStateException("MicrosoftAccessTokenSupplier already initialized.");
        }

        MicrosoftAccessTokenSupplier.microsoftAuthentication = microsoftAuthentication;
    }

    @Override
    public @NonNull String getAccessToken() {
        // Fails fast instead of returning an empty token when initialize has not run.
        if (microsoftAuthentication == null) {
            throw new IllegalStateException("MicrosoftAccessTokenSupplier not initialized.");
        }
        return microsoftAuthentication.getAccessToken();
    }
}
