/*
 * Handles LOCK.DEVICE by looking the device up in the registry, asking the lock repository for a
 * lock, and publishing one of two replies that both echo deviceId and lockId. The registry must
 * already have fetched devices, because getDevices throws before then.
 */
package com.velvenia.aspects;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.lock.LockRepository;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/**
 * LOCK.DEVICE {deviceId, lockId}: answers DEVICE.LOCK {deviceId, lockId, expirationTime (epoch
 * ms)}, or OPERATION.UNSUCCESSFUL when the device is unknown or held by another lockId.
 */
@Singleton
public class LockDeviceHandler implements SingleEventHandler {
    private final DeviceRegistry deviceRegistry;
    private final LockRepository locks;
    private final EventService eventService;

    @Inject
    public LockDeviceHandler(DeviceRegistry deviceRegistry, LockRepository locks, EventService eventService) {
        this.deviceRegistry = deviceRegistry;
        this.locks = locks;
        this.eventService = eventService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.LOCK_DEVICE;
    }

    @Override
    public void handle(Event event) {
        DeviceId deviceId = event.get("deviceId", DeviceId.class);
        UUID lockId = event.get("lockId", UUID.class);
        // An unknown device gives empty without calling the repository; a known device gives
        // whatever lock returns, where empty means refused, so both cases reach the refusal
        // branch.
        Optional<Instant> expiration = deviceRegistry.getDevices().getDeviceById(deviceId)
                .flatMap(device -> locks.lock(device, deviceId, lockId));
        // Shared start of both replies; deviceId goes in as its string form, which
        // DeviceId.toString makes the plain id.
        var body = Json.builder().append("deviceId", deviceId.toString()).append("lockId", lockId);
        if (expiration.isPresent()) {
            Log.info("device_locked", kv("deviceId", deviceId), kv("lockId", lockId));
            // The expiration is sent as epoch milliseconds, so an Instant 60 seconds after the
            // epoch becomes 60000.
            eventService.publishWithReference(ProducedEventName.DEVICE_LOCK, event,
                    body.append("expirationTime", expiration.get().toEpochMilli()).build());
        } else {
            // One reason text covers both causes, so the reply does not tell an unknown device
            // from one held by another lock.
            Log.warn("device_lock_refused", kv("deviceId", deviceId), kv("lockId", lockId));
            eventService.publishWithReference(ProducedEventName.OPERATION_UNSUCCESSFUL, event,
                    body.append("reason", "Device unknown or locked").build());
        }
    }
}
