package com.velvenia.print.submission;

import com.google.inject.Singleton;
import com.velvenia.print.Document;
import com.velvenia.print.Expiration;

import java.time.Duration;
import java.time.Instant;

/**
 * How long a submit job may wait for its printer: at most an hour from now, and never past the
 * document's own expiry.
 */
@Singleton
public class SubmitExpiration {
    private static final Duration MAX_WAIT = Duration.ofHours(1);

    public Instant getExpiration(Document document, Instant now) {
        Instant documentExpiry = document.createdAt().plus(Expiration.DOCUMENT);
        Instant waitLimit = now.plus(MAX_WAIT);
        return documentExpiry.isBefore(waitLimit) ? documentExpiry : waitLimit;
    }
}
