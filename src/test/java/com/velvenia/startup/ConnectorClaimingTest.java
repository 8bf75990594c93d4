/*
 * Starts a separate connector process for each test through ChildConnector, with canned cloud
 * answers written before start. It then judges the process by its exit code, the events it sent,
 * their timing and its log. Answers can be changed or deleted while the child runs, which moves it
 * from one failure to the next. started copies stubs/connector.properties into the child's home as
 * settings.properties before the process starts.
 */
package com.velvenia.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.ChildConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The failure paths at start: a refused claim or device list stops the connector; other failures are retried. */
class ConnectorClaimingTest {
    private static final Duration WAIT = Duration.ofSeconds(30);

    @Test
    void stopsWhenTheClaimIsRefused() throws Exception {
        try (ChildConnector child = started("claim-refused", 18103)) {
            // A claim refused with OPERATION.UNSUCCESSFUL ends the process with exit code 1 after
            // one claim and before any device request.
            child.answer("CLAIM.CONNECTOR", "{\"_reply\":\"OPERATION.UNSUCCESSFUL\"}");
            Process run = child.start(Map.of());
            assertTrue(run.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, run.exitValue());
            assertEquals(1, child.recorded("from-connector", "CLAIM.CONNECTOR").size());
            assertTrue(child.recorded("from-connector", "GET.CONNECTOR.DEVICES").isEmpty());
        }
    }

    @Test
    void retriesOtherFailuresAndStopsWhenTheDevicesAreRefused() throws Exception {
        try (ChildConnector child = started("claim-retried", 18104)) {
            child.answer("CLAIM.CONNECTOR", "{\"_reply\":\"EVENT.MALFORMED\"}");
            child.answer("GET.CONNECTOR.DEVICES", "{\"_reply\":\"OPERATION.UNSUCCESSFUL\"}");
            Process run = child.start(Map.of());
            child.awaitSent("CLAIM.CONNECTOR", 1, WAIT);
            // The claim was answered EVENT.MALFORMED and is retried. Once the answer file is
            // removed, a later claim gets through, as the device requests that follow show.
            Files.delete(child.cloudData.resolve("answers/CLAIM.CONNECTOR.json"));
            child.awaitSent("GET.CONNECTOR.DEVICES", 2, WAIT);
            // The answer switches only after two device requests. Those two got
            // OPERATION.UNSUCCESSFUL and were retried, and the third must arrive within the 2 s
            // gap to get RESOURCE.NOT.FOUND, which stops the process.
            child.answer("GET.CONNECTOR.DEVICES", "{\"_reply\":\"RESOURCE.NOT.FOUND\"}");
            assertTrue(run.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, run.exitValue());

            // Claims every 10 s; the device list after 1 s, then 2 s.
            assertEquals(List.of(10L), gaps(child.recorded("from-connector", "CLAIM.CONNECTOR")));
            assertEquals(List.of(1L, 2L), gaps(child.recorded("from-connector", "GET.CONNECTOR.DEVICES")));
            assertTrue(Files.readString(child.log(1)).contains("retrieving_devices_failed"));
        }
    }

    private static ChildConnector started(String name, int port) throws Exception {
        ChildConnector child = new ChildConnector(name, port);
        Files.copy(Path.of("stubs/connector.properties"), child.home.resolve("settings.properties"));
        return child;
    }

    /** Whole seconds between successive recorded events. */
    private static List<Long> gaps(List<JsonObject> recorded) {
        List<Instant> at = recorded.stream().map(entry -> Instant.parse(entry.get("at").getAsString())).toList();
        // n events give n − 1 gaps, and fewer than two give an empty list. Each gap is rounded to
        // the nearest second, so 10 040 ms becomes 10 and 1 600 ms becomes 2.
        return IntStream.range(1, at.size())
                .mapToObj(i -> Math.round(Duration.between(at.get(i - 1), at.get(i)).toMillis() / 1000.0)).toList();
    }
}
