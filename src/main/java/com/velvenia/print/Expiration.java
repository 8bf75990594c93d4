package com.velvenia.print;

import com.velvenia.event.ServerTime;

import java.time.Duration;

/**
 * How long after its creation a document may still be printed.
 */
public final class Expiration {
    public static final Duration DOCUMENT = Duration.ofHours(24);

    private Expiration() {}

    /**
     * Measured on the cloud's clock from the document's createdAt.
     */
    public static boolean isExpired(Document document) {
        return !ServerTime.isBefore(document.createdAt().plus(DOCUMENT));
    }
}
