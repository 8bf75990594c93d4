package com.velvenia.print.ipp.transport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.jspecify.annotations.Nullable;

/**
 * Answers a local CUPS server's "Local" challenge with the root certificate CUPS keeps on this
 * machine; gives up (null) for any other challenge, when no certificate is readable, or when the
 * certificate was already refused.
 */
class CupsLocalAuthenticator implements Authenticator {
    private static final List<Path> CERTIFICATES = List.of(Path.of("/run/cups/certs/0"), Path.of("/var/run/cups/certs/0"));

    @Override
    public @Nullable Request authenticate(@Nullable Route route, Response response) throws IOException {
        boolean localChallenge = response.challenges().stream().anyMatch(c -> "Local".equalsIgnoreCase(c.scheme()));
        if (!localChallenge || response.request().header("Authorization") != null) {
            return null;
        }
        for (Path certificate : CERTIFICATES) {
            if (Files.isReadable(certificate)) {
                return response.request().newBuilder()
                        .header("Authorization", "Local " + Files.readString(certificate).trim())
                        .build();
            }
        }
        return null;
    }
}
