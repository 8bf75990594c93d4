/*
 * Checks the connection test's logged outcome. Success is observed on the shared connector.
 * Failure uses a child connector whose environment overrides the test URL and the list of
 * addresses.
 */
package com.velvenia.connection;

import static com.velvenia.RunningConnector.awaitSent;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvenia.ChildConnector;
import com.velvenia.RunningConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The connection test through each configured address, against the configured URL. */
class NewIpsConnectionTestTest {

    @Test
    void succeedsOn418ThroughTheConfiguredAddress() throws Exception {
        RunningConnector.get();
        awaitSent("REGISTER.CONNECTOR.LOGS.V2",
                body -> body.toString().contains("\"connection_test_succeeded\"") && body.toString().contains("127.0.0.1"), Duration.ofSeconds(20));
        assertTrue(Files.readString(RunningConnector.CLOUD_DATA.resolve("record.jsonl")).contains("\"url\":\"/connection-test\""));
    }

    @Test
    void failsOnAnyOtherStatusOrNoAnswer() throws Exception {
        try (ChildConnector child = new ChildConnector("connection-test", 18106)) {
            Files.copy(Path.of("stubs/connector.properties"), child.home.resolve("settings.properties"));
            // The stand-in answers 404 there, and nothing listens on 127.0.0.2.
            child.start(Map.of("CONNECTION_TEST_URL", "http://localhost:18106/files/none", "CONNECTION_TEST_IPS", "127.0.0.1,127.0.0.2"));
            // Each address gets its own failure line in log 1. When an answer came back, the line
            // holds its status code; with no answer it holds only the address.
            child.awaitLog(1, "connection_test_failed: {\"ipAddress\":\"127.0.0.1\",\"statusCode\":404}", Duration.ofSeconds(30));
            child.awaitLog(1, "connection_test_failed: {\"ipAddress\":\"127.0.0.2\"}", Duration.ofSeconds(30));
        }
    }
}
