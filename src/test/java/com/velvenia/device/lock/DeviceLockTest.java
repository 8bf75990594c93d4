/*
 * Tests device locks on the shared connector in two ways. The first goes through the cloud with
 * lock events and a print job. The second calls a fresh LockRepository built on the connector's
 * EventService, using the registry's own device object. Both use one device and end with it
 * unlocked, so later tests can print on it.
 */
package com.velvenia.device.lock;

import static com.velvenia.RunningConnector.CLOUD_DATA;
import static com.velvenia.RunningConnector.awaitSent;
import static com.velvenia.RunningConnector.json;
import static com.velvenia.RunningConnector.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.RunningConnector;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.event.ServerTime;
import com.velvenia.event.service.EventService;

import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LOCK.DEVICE, RENEW.DEVICE.LOCK and UNLOCK.DEVICE, and the lock rules printing and scanning rest on. */
class DeviceLockTest {
    /**
     * The same id as FIRST in ConnectorStartTest, a device with a printer in the start data.
     */
    private static final String DEVICE = "d1000000-0000-4000-8000-000000000001";
    private static RunningConnector running;

    @BeforeAll
    static void start() throws Exception {
        running = RunningConnector.get();
    }

    @Test
    void locksRenewsUnlocksAndPrintsForALockedDeviceOnlyAfterTheUnlock() throws Exception {
        // One random lockId is reused for renew and unlock. The second LOCK.DEVICE, with a new
        // random id, must fail while the first lock stands.
        JsonObject lock = json("{\"deviceId\": \"" + DEVICE + "\", \"lockId\": \"" + UUID.randomUUID() + "\"}");
        assertEquals("DEVICE.LOCK", reply("LOCK.DEVICE", lock));
        assertEquals("OPERATION.UNSUCCESSFUL", reply("LOCK.DEVICE", json("{\"deviceId\": \"" + DEVICE + "\", \"lockId\": \"" + UUID.randomUUID() + "\"}")));
        assertEquals("DEVICE.LOCK", reply("RENEW.DEVICE.LOCK", lock));

        String documentId = UUID.randomUUID().toString();
        // Copies a known document under a fresh id, so this submission is new to the connector;
        // the id also serves as the idempotency key.
        Files.copy(CLOUD_DATA.resolve("documents/a1000000-0000-4000-8000-000000000001.json"), CLOUD_DATA.resolve("documents/" + documentId + ".json"));
        running.send("SUBMIT.DOCUMENTS", json("{\"deviceId\": \"" + DEVICE + "\", \"documentIds\": [\"" + documentId + "\"], \"idempotencyKey\": \"" + documentId + "\"}"), 1);
        // The job is queued while the device is locked. The 3 s sleep gives the connector time in
        // which it must not move the job to IN_PROGRESS.
        awaitSent("CHANGE.DOCUMENT.STATE", body -> body.toString().contains(documentId) && body.toString().contains("QUEUED"), Duration.ofSeconds(20));
        Thread.sleep(3000);
        assertTrue(sent("CHANGE.DOCUMENT.STATE").stream().noneMatch(event -> event.toString().contains(documentId) && event.toString().contains("IN_PROGRESS")));

        // After the unlock, the queued job must run to DONE; 60 s leaves room for the print
        // through ippeveprinter.
        assertEquals("DEVICE.UNLOCKED", reply("UNLOCK.DEVICE", lock));
        awaitSent("CHANGE.DOCUMENT.STATE", body -> body.toString().contains(documentId) && body.toString().contains("DONE"), Duration.ofSeconds(60));
    }

    @Test
    void internalLocksHoldOnlyUnderTheirExternalLockAndAnUnrenewedLockExpires() throws Exception {
        var locks = new LockRepository(running.injector.getInstance(EventService.class));
        var device = running.injector.getInstance(DeviceRegistry.class).getDevices().getDeviceById(new DeviceId(DEVICE)).orElseThrow();
        UUID held = UUID.randomUUID();
        UUID other = UUID.randomUUID();

        // Without an external lock, an internal lock is exclusive: a second one throws until
        // try-with-resources closes the first.
        try (var free = locks.lockInternalWithoutExternalLock(device)) {
            assertThrows(LockRepository.InternalDeviceLockException.class, () -> locks.lockInternalWithoutExternalLock(device));
        }
        // With held in force, locking with other returns empty, and renewing or unlocking with the
        // wrong id is refused.
        assertTrue(locks.lock(device, new DeviceId(DEVICE), held).isPresent());
        assertTrue(locks.lock(device, new DeviceId(DEVICE), other).isEmpty());
        assertTrue(locks.renew(device, other).isEmpty());
        assertFalse(locks.unlock(device, other));
        // While held stands, internal locks are allowed only under held; with no external lock or
        // under another id they throw.
        assertThrows(LockRepository.InternalDeviceLockException.class, () -> locks.lockInternalWithoutExternalLock(device));
        assertThrows(LockRepository.InternalDeviceLockException.class, () -> locks.lockInternal(device, other));
        // Even under the right id, internal locks do not nest: a second throws while one is open,
        // and another can be taken after close.
        try (var scan = locks.lockInternal(device, held)) {
            assertThrows(LockRepository.InternalDeviceLockException.class, () -> locks.lockInternal(device, held));
        }
        locks.lockInternal(device, held).close();

        // Two minutes pass without a renewal: the cloud's clock is moved on for the expiry check.
        Duration offset = Duration.between(Instant.now(), ServerTime.now());
        ServerTime.setOffset(offset.plus(Duration.ofMinutes(2)));
        try {
            awaitSent("DEVICE.UNLOCKED", body -> body.toString().contains(held.toString()), Duration.ofSeconds(10));
        } finally {
            // Restoring the offset in finally keeps later tests on the cloud clock even when the
            // wait fails.
            ServerTime.setOffset(offset);
        }
        // With the expired lock gone, an internal lock without an external lock must succeed
        // again.
        locks.lockInternalWithoutExternalLock(device).close();
    }

    /**
     * Sends through the cloud server's send endpoint, waiting 1 s, and returns the name of the
     * first reply.
     */
    private static String reply(String name, JsonObject body) throws Exception {
        return running.send(name, body, 1).get(0).getAsJsonObject("meta").get("name").getAsString();
    }
}
