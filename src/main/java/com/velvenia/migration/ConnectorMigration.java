/*
 * Migrates a connector to API-key credentials, once, at startup. If no API key id is configured,
 * it reads the old config and generates a fresh machine id. It then publishes a MIGRATE_CONNECTOR
 * event that lists every configured device, retrying until a CONNECTOR_MIGRATED response arrives.
 * The API key id and key from that response are stored and the connector is restarted. The fields
 * config, connectorId and machineId are set in migrateConnector before publishing, and
 * getMigrationEvent, saveValues and the log calls read them. That order must be kept.
 */
package com.velvenia.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.config.OldConfig;
import com.velvenia.config.OldConfigOrException;
import com.velvenia.device.OldConfigLogicalDevice;
import com.velvenia.environment.Environment;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;

import java.time.Duration;
import java.util.UUID;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

@Singleton
public class ConnectorMigration {

    @Inject
    private EventService eventService;

    @Inject
    private OldConfigOrException oldConfigOrException;

    private OldConfig config;
    private String connectorId;
    private String machineId;

    public void migrateIfNeeded() {
        // API_KEY_ID is an Optional. Its presence marks a connector that has already migrated, and
        // for that case the leftover application id is removed.
        if (Environment.API_KEY_ID.isEmpty()) {
            migrateConnector();
        } else {
            Environment.removeApplicationId();
            Log.info("connector_already_migrated", kv("apiKeyId", Environment.API_KEY_ID.orElseThrow()));
        }
    }

    private void migrateConnector() {
        // Throws with the given message if the old config cannot be read, so migration never
        // starts without a device list.
        config = oldConfigOrException.getOldConfigOrThrow("Failed to read config for migration. Shutting down.");
        connectorId = Environment.getApplicationId();
        // A new random machine id is generated on each migration run. It is sent in the event and
        // stored with the returned keys.
        machineId = UUID.randomUUID().toString();
        Log.info("migrating_connector", kv("connectorId", connectorId), kv("machineId", machineId));

        // The delay doubles with each attempt index: attempt 0 waits 1 second, attempt 1 waits 2,
        // attempt 3 waits 8. The event is passed as a method reference, not as a prebuilt object.
        Event response = eventService.publishUntilSuccessResponse(this::getMigrationEvent, i -> Duration.ofSeconds(1L << i));

        saveAndRestart(response);
    }

    private Event getMigrationEvent() {
        JsonObject body = Json.builder()
            .append("devices", getDeviceJson())
            .append("connectorId", connectorId)
            .append("machineId", machineId)
            .build();

        return Event.builder()
            .setName(ProducedEventName.MIGRATE_CONNECTOR)
            .setExpectedResponses(ConsumedEventName.CONNECTOR_MIGRATED)
            .setBody(body)
            .build();
    }

    private void saveAndRestart(Event response) {
        Log.info("migrated_successfully", kv("connectorId", connectorId), kv("machineId", machineId));
        saveValues(response);
        restartConnector();
    }

    private void saveValues(Event response) {
        // The success response must carry string members apiKeyId and apiKey. Both are stored
        // together with the machine and connector ids.
        String apiKeyId = response.get("apiKeyId", String.class);
        String apiKey = response.get("apiKey", String.class);
        Environment.updateValuesForMigration(machineId, connectorId, apiKeyId, apiKey);
    }

    private JsonArray getDeviceJson() {
        JsonArray printerArray = new JsonArray();
        // Each old-config device becomes an object with its deviceId and printerUri as strings. No
        // devices give an empty array.
        for (OldConfigLogicalDevice device : config.devices) {
            printerArray.add(Json.builder()
                .append("deviceId", device.deviceId.toString())
                .append("printerUri", device.printerUri.toString())
                .build()
            );
        }
        return printerArray;
    }

    private void restartConnector() {
        Log.info("restarting_connector", kv("reason", "migration_complete"));
        Environment.restartConnector(0);
    }
}
