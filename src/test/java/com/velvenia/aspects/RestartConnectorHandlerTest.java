/*
 * Runs a separate connector process, named "restart" on port 18105, with the shared settings. It
 * waits until its first log shows the services started, then sends RESTART.CONNECTOR. It expects
 * the acknowledgement as the first reply, an exit within 30 s with code 0, and connector_stopped
 * in log 1.
 */
package com.velvenia.aspects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvenia.ChildConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** RESTART.CONNECTOR is acknowledged, the services stop and the process ends with the restart code. */
class RestartConnectorHandlerTest {

    @Test
    void acknowledgesStopsAndExitsWithTheRestartCode() throws Exception {
        try (ChildConnector child = new ChildConnector("restart", 18105)) {
            // The child gets its own copy of the same settings file in its home directory before
            // it starts.
            Files.copy(Path.of("stubs/connector.properties"), child.home.resolve("settings.properties"));
            Process run = child.start(Map.of());
            child.awaitLog(1, "connector_services_started", Duration.ofSeconds(30));

            var replies = child.send("RESTART.CONNECTOR", 2);
            assertEquals("RESTART.CONNECTOR.ACKNOWLEDGED", replies.get(0).getAsJsonObject("meta").get("name").getAsString());
            assertTrue(run.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, run.exitValue());
            assertTrue(Files.readString(child.log(1)).contains("connector_stopped"));
        }
    }
}
