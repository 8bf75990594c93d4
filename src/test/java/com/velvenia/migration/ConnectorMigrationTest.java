/*
 * Runs a child connector process from a prepared home directory that holds only an application id
 * and an old config.json, and checks the migration. The first run sends MIGRATE.CONNECTOR with
 * both old devices, saves the API key id, key, machine id and connector id it gets back, and exits
 * with 0. A second run claims with those saved values and drops the application id. Without
 * config.json the run exits with 1 and sends no MIGRATE.CONNECTOR.
 */
package com.velvenia.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.ChildConnector;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** An old connector (an application id, no API key id stored) migrates and restarts. */
class ConnectorMigrationTest {
    /**
     * Written as applicationId, then expected back as the connectorId in MIGRATE.CONNECTOR, in the
     * saved settings and in CLAIM.CONNECTOR.
     */
    private static final String APPLICATION_ID = "0a000000-0000-4000-8000-0000000000aa";
    private static final String DEVICE = "d1000000-0000-4000-8000-000000000001";

    @Test
    void migratesSavesTheKeysRestartsAndThenClaimsWithThem() throws Exception {
        try (ChildConnector child = new ChildConnector("migration", 18101)) {
            Path settings = child.home.resolve("settings.properties");
            Files.writeString(settings, "applicationId=" + APPLICATION_ID + "\n");
            Files.writeString(child.home.resolve("config.json"), "{\"apiKey\":\"old\",\"devices\":["
                    + "{\"deviceId\":\"" + DEVICE + "\",\"printerUri\":\"ipp://printer.invalid/ipp/print\"},"
                    + "{\"deviceId\":\"d1000000-0000-4000-8000-000000000002\",\"printerUri\":\"ipp://printer.invalid/ipp/other\"}]}");

            Process first = child.start(Map.of());
            // The first run ends by itself. The test waits up to 60 s, and exit code 0 marks a
            // finished migration.
            assertTrue(first.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());
            JsonObject migrate = child.recorded("from-connector", "MIGRATE.CONNECTOR").get(0).getAsJsonObject("event").getAsJsonObject("body");
            // Both devices of config.json are sent, and the first one stays first.
            assertEquals(2, migrate.getAsJsonArray("devices").size());
            assertEquals(DEVICE, migrate.getAsJsonArray("devices").get(0).getAsJsonObject().get("deviceId").getAsString());
            assertEquals(APPLICATION_ID, migrate.get("connectorId").getAsString());
            // UUID.fromString fails the test if the machine id is not a UUID, and toString gives
            // its lower-case form for the comparisons below.
            String machineId = UUID.fromString(migrate.get("machineId").getAsString()).toString();
            JsonObject migrated = child.recorded("to-connector", "CONNECTOR.MIGRATED").get(0).getAsJsonObject("event").getAsJsonObject("body");
            // The keys the connector received in CONNECTOR.MIGRATED must be exactly what it wrote
            // to settings.properties.
            Properties saved = read(settings);
            assertEquals(migrated.get("apiKeyId").getAsString(), saved.getProperty("apiKeyId"));
            assertEquals(migrated.get("apiKey").getAsString(), saved.getProperty("apiKey"));
            assertEquals(machineId, saved.getProperty("machineId"));
            assertEquals(APPLICATION_ID, saved.getProperty("connectorId"));

            // Started again, it has an API key id: the application id goes and it claims with the saved values.
            child.start(Map.of());
            JsonObject claim = child.awaitSent("CLAIM.CONNECTOR", 1, Duration.ofSeconds(30)).get(0).getAsJsonObject("event").getAsJsonObject("body");
            assertEquals(APPLICATION_ID, claim.get("connectorId").getAsString());
            assertEquals(machineId, claim.get("machineId").getAsString());
            // The second run must have removed applicationId from the settings file.
            assertFalse(read(settings).containsKey("applicationId"));
            // There is still just one MIGRATE.CONNECTOR, so the second run did not migrate again.
            assertEquals(1, child.recorded("from-connector", "MIGRATE.CONNECTOR").size());
        }
    }

    @Test
    void withoutAnOldConfigFileItSaysSoAndShutsDown() throws Exception {
        try (ChildConnector child = new ChildConnector("migration-no-config", 18102)) {
            Files.writeString(child.home.resolve("settings.properties"), "applicationId=" + APPLICATION_ID + "\n");
            Process run = child.start(Map.of());
            assertTrue(run.waitFor(60, TimeUnit.SECONDS));
            // Exit code 1 here, against 0 after a successful migration; together with the log line
            // it marks this failure.
            assertEquals(1, run.exitValue());
            assertTrue(Files.readString(child.log(1)).contains("Failed to read config for migration. Shutting down."));
            assertTrue(child.recorded("from-connector", "MIGRATE.CONNECTOR").isEmpty());
        }
    }

    /**
     * Loads a properties file through a reader that the try block closes. It is used to read
     * settings.properties as the child left it.
     */
    private static Properties read(Path file) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }
}
