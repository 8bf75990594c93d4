/*
 * Claims this connector for a machine id, blocking the caller until the claim succeeds. A stored
 * machine id is reused, or a random UUID is generated and saved through Environment. The connector
 * id and machine id go into one JSON body, built once and resent on every attempt. Each attempt
 * publishes a claim event and waits for the claimed reply. Failures are logged and retried after a
 * pause, except a reply named OPERATION.UNSUCCESSFUL, which is rethrown out of claimConnector.
 */
package com.velvenia.startup;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.exception.UnexpectedResponseException;
import com.velvenia.event.service.EventService;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;

import java.time.Duration;
import java.util.UUID;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

@Singleton
public class ConnectorClaiming {

    @Inject
    private EventService eventService;

    public void claimConnector() {
        // A new UUID is created only when no machine id is stored; it is logged and passed to
        // Environment.updateMachineId before going into the body.
        String machineId = Environment.getMachineId().orElseGet(() -> {
            String newMachineId = UUID.randomUUID().toString();
            Log.info("generated_new_machine_id", kv("machineId", newMachineId));
            Environment.updateMachineId(newMachineId);
            return newMachineId;
        });

        // orElseThrow on CONNECTOR_ID makes a missing connector id fail here, before any claim is
        // attempted.
        JsonObject body = Json.builder()
                .append("connectorId", Environment.CONNECTOR_ID.orElseThrow())
                .append("machineId", machineId)
                .build();

        // Retries every 10 seconds until a claim succeeds; an interrupt during sleep ends the
        // loop with the interrupt flag restored.
        while (!tryClaimConnector(body)) {
            try {
                Thread.sleep(Duration.ofSeconds(10).toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Rethrowing as IllegalStateException ends claimConnector without logging
                // connector_claimed.
                throw new IllegalStateException("Interrupted while claiming the connector", e);
            }
        }

        Log.info("connector_claimed");
    }

    /**
     * Returns true only when publishing completes without an exception; false makes claimConnector
     * sleep and try again.
     */
    private boolean tryClaimConnector(JsonObject body) {
        Log.info("claiming_connector");
        try {
            publishClaimConnector(body);
            return true;
        } catch (UnexpectedResponseException e) {
            Event response = e.getResponseEvent();
            // OPERATION.UNSUCCESSFUL counts as final and escapes the retry loop; any other reply
            // name, or any other exception, only logs and returns false.
            if (response.getName().equals("OPERATION.UNSUCCESSFUL")) {
                Log.error(e, "connector_claiming_error", kv("message", "shutting_down"));
                throw e;
            }

            Log.error(e, "connector_claiming_error");
        } catch (Exception e) {
            Log.error(e, "connector_claiming_error");
        }

        return false;
    }

    private void publishClaimConnector(JsonObject body) {
        // blockingGet makes each attempt wait on the reply, so attempts never overlap.
        eventService.publishForResponse(ProducedEventName.CLAIM_CONNECTOR, ConsumedEventName.CONNECTOR_CLAIMED, body)
                .blockingGet();
    }
}
