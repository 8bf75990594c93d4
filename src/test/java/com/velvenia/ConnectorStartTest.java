/*
 * Checks what the shared connector does at start by polling the events it sent to the cloud test
 * server, using awaitSent, and by reading the registries its Guice injector built. All tests share
 * the one connector from RunningConnector.get, so they watch the same start. Each awaitSent scans
 * the whole record oldest first, so an event sent before a test began still counts, and the tests
 * do not depend on their order.
 */
package com.velvenia;

import static com.velvenia.RunningConnector.awaitSent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.encryption.EncryptionUtils;
import com.velvenia.environment.Environment;
import com.velvenia.event.ServerTime;
import com.velvenia.registry.DeviceMetadataRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the connector does when it starts. */
class ConnectorStartTest {
    /**
     * FIRST and SECOND are the two logical devices the start data puts on one printer URI, and
     * WITHOUT_PRINTER is a device the registry must report without a printer.
     */
    private static final DeviceId FIRST = new DeviceId("d1000000-0000-4000-8000-000000000001");
    private static final DeviceId SECOND = new DeviceId("d1000000-0000-4000-8000-000000000002");
    private static final DeviceId WITHOUT_PRINTER = new DeviceId("d1000000-0000-4000-8000-000000000003");
    /**
     * The upper bound for each awaitSent, which re-reads the record every 200 ms and throws an
     * AssertionError once this has passed.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);
    private static RunningConnector running;

    @BeforeAll
    static void start() throws Exception {
        // get is synchronized and builds the connector only once per JVM, so this class and the
        // other test classes share one started connector.
        running = RunningConnector.get();
    }

    @Test
    void claimsWithAStoredMachineIdAndBuildsTheDevices() throws Exception {
        // A predicate that accepts any body returns the first CLAIM.CONNECTOR recorded.
        JsonObject claim = awaitSent("CLAIM.CONNECTOR", body -> true, WAIT);
        assertEquals("c0000000-0000-4000-8000-000000000001", claim.get("connectorId").getAsString());
        String machineId = claim.get("machineId").getAsString();
        // The machine id sent in the claim must also be written to the settings file as
        // machineId=..., and Environment must report the same value.
        assertTrue(Files.readString(Path.of(System.getenv("SETTINGS_FILE"))).contains("machineId=" + machineId));
        assertEquals(machineId, Environment.getMachineId().orElseThrow());

        // The registry is read only after the device request has been recorded as sent.
        awaitSent("GET.CONNECTOR.DEVICES", body -> true, WAIT);
        var devices = running.injector.getInstance(DeviceRegistry.class).getDevices();
        // Both logical devices on the one printer URI share a physical device.
        assertEquals(devices.getDeviceById(FIRST).orElseThrow(), devices.getDeviceById(SECOND).orElseThrow());
        assertFalse(devices.hasPrinterWithId(WITHOUT_PRINTER));
        assertTrue(devices.getScannerById(FIRST).isPresent());
        // Metadata is asked for both devices, and the key set must hold exactly those two.
        var metadata = running.injector.getInstance(DeviceMetadataRegistry.class).getDeviceMetadata(Set.of(FIRST, SECOND));
        assertEquals(Set.of(FIRST, SECOND), metadata.keySet());
    }

    @Test
    void reportsTheConnector() throws Exception {
        JsonObject update = awaitSent("UPDATE.CONNECTOR", body -> true, WAIT);
        // The connector runs in this JVM, so the OS name it reports must equal this JVM's os.name
        // property.
        assertEquals(Environment.VERSION, update.get("version").getAsString());
        assertEquals(System.getProperty("os.name"), update.getAsJsonObject("os").get("name").getAsString());
        assertEquals(Environment.SERVER_NAME, update.get("serverName").getAsString());
    }

    @Test
    void registersItsKeyAndDecryptsWhatIsEncryptedToIt() throws Exception {
        // The key arrives PEM-armoured; stripping the BEGIN/END lines and MIME-decoding, which
        // skips line breaks, leaves the X.509 DER bytes.
        String pem = awaitSent("ADD.KEY", body -> true, WAIT).get("publicKey").getAsString();
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        // The SunJCE default for plain OAEPPadding is SHA-1, so the explicit spec sets SHA-256 for
        // both the digest and MGF1, and decryptString must use the same parameters to get "a
        // title" back.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        String secret = Base64.getEncoder().encodeToString(cipher.doFinal("a title".getBytes(StandardCharsets.UTF_8)));
        assertEquals("a title", EncryptionUtils.decryptString(secret));
    }

    @Test
    void sendsHeartbeatsLogsAndMetricsAndTakesTheCloudClock() throws Exception {
        // The services-started log and the metrics log share one event name, so they are told
        // apart by the quoted name inside the body.
        awaitSent("CONNECTOR.HEARTBEAT", body -> true, WAIT);
        awaitSent("REGISTER.CONNECTOR.LOGS.V2", body -> body.toString().contains("\"connector_services_started\""), WAIT);
        awaitSent("REGISTER.CONNECTOR.LOGS.V2", body -> body.toString().contains("\"connector_metrics\""), WAIT);
        // The stand-in's Date header has whole seconds, so the clocks agree within about one.
        assertTrue(Duration.between(ServerTime.now(), java.time.Instant.now()).abs().compareTo(Duration.ofMillis(1500)) < 0);
    }

    @Test
    void describesEachDevice() throws Exception {
        // Each of the two devices must get its own config update, matched by deviceId, carrying
        // the printer name "Test Printer" that ippeveprinter was started with.
        for (DeviceId device : Set.of(FIRST, SECOND)) {
            JsonObject config = awaitSent("UPDATE.DEVICE.CONFIG",
                    body -> body.get("deviceId").getAsString().equals(device.toString()), WAIT);
            assertEquals("Test Printer", config.get("printer.description.name").getAsString());
        }
    }
}
