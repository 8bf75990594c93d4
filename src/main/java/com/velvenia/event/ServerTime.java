package com.velvenia.event;

import java.time.Duration;
import java.time.Instant;

/**
 * The cloud's clock: the local clock plus the offset TimeSyncService last measured (zero until
 * then).
 */
public final class ServerTime {
    private static volatile Duration offset = Duration.ZERO;

    private ServerTime() {}

    public static Instant now() {
        return Instant.now().plus(offset);
    }

    public static boolean isBefore(Instant instant) {
        return now().isBefore(instant);
    }

    public static void setOffset(Duration offset) {
        ServerTime.offset = offset;
    }
}
