/*
 * Estimates the cloud clock the way NTP does, from a single round trip. A HEAD request goes to the
 * file server, and its Date header is compared with the midpoint of the local send and receive
 * times. The difference becomes ServerTime's offset. The sync runs at start and then hourly, and a
 * failed attempt leaves the previous offset in place.
 */
package com.velvenia.event.service;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.event.ServerTime;
import com.velvenia.logging.Log;
import com.velvenia.utils.ScheduleUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hourly, reads the Date header of the cloud's file server and sets ServerTime's offset to the
 * difference from the local clock at the middle of the request.
 */
@Singleton
public class TimeSyncService extends AbstractIdleService {
    /**
     * The call timeout caps the whole request, connection and response included, at 30 seconds.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().callTimeout(Duration.ofSeconds(30)).build();
    private ScheduledFuture<?> future;

    @Override
    protected void startUp() {
        future = ScheduleUtils.scheduleWithFixedDelay(0, 1, TimeUnit.HOURS, this::synchronize);
    }

    @Override
    protected void shutDown() {
        // cancel(true) interrupts a sync that is still running.
        future.cancel(true);
    }

    private void synchronize() {
        try {
            Instant sent = Instant.now();
            Date serverDate;
            // HEAD asks for headers without a body; try-with-resources closes the response before
            // the local receive time is taken.
            try (Response response = client.newCall(new Request.Builder().url(Environment.FILES_URI.toString()).head().build()).execute()) {
                serverDate = response.headers().getDate("Date");
            }
            Instant received = Instant.now();
            // OkHttp's getDate yields null when the header is absent or cannot be parsed.
            if (serverDate == null) {
                Log.warn("time_sync_failed", kv("reason", "no_date_header"));
                return;
            }
            // Example: sent at 10:00:00.000 and received at 10:00:00.400 gives a midpoint of
            // 10:00:00.200; a server Date of 10:00:05 then yields an offset of +4.8 s. Date has
            // whole-second resolution.
            Instant localMiddle = sent.plus(Duration.between(sent, received).dividedBy(2));
            Duration offset = Duration.between(localMiddle, serverDate.toInstant());
            ServerTime.setOffset(offset);
            Log.info("time_synchronized", kv("offsetMillis", offset.toMillis()));
        } catch (IOException e) {
            Log.warn(e, "time_sync_failed");
        }
    }
}
