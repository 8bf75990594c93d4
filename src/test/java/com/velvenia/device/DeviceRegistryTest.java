/*
 * Calls getConnectorDevices directly while an answers file makes the cloud server reply to
 * GET.CONNECTOR.DEVICES with a chosen event. Each refusal must throw UnexpectedResponseException
 * carrying that event's name.
 */
package com.velvenia.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvenia.RunningConnector;
import com.velvenia.event.exception.UnexpectedResponseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The answers to GET.CONNECTOR.DEVICES that stop the connector's start (others are retried: ConnectorClaimingTest). */
class DeviceRegistryTest {

    @Test
    void notFoundUnauthorizedAndMalformedAreNotRetried() throws Exception {
        DeviceRegistry registry = RunningConnector.get().injector.getInstance(DeviceRegistry.class);
        var body = RunningConnector.json("{\"connectorId\":\"c0000000-0000-4000-8000-000000000001\"}");
        // The file named after the event under answers/ sets the _reply that the cloud server
        // sends back in place of the normal device list.
        Path answer = RunningConnector.CLOUD_DATA.resolve("answers/GET.CONNECTOR.DEVICES.json");
        Files.createDirectories(answer.getParent());
        try {
            for (String refusal : List.of("RESOURCE.NOT.FOUND", "EVENT.UNAUTHORIZED", "EVENT.MALFORMED")) {
                // One file is overwritten in turn for each refusal, so only one answer is ever in
                // force.
                Files.writeString(answer, "{\"_reply\":\"" + refusal + "\"}");
                var thrown = assertThrows(UnexpectedResponseException.class, () -> registry.getConnectorDevices(body));
                assertEquals(refusal, thrown.getResponseEvent().getName());
            }
        } finally {
            // Deleting the file in finally restores the normal reply for the other tests sharing
            // the server, even when an assertion failed.
            Files.delete(answer);
        }
    }
}
