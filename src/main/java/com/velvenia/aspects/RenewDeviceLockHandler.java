/*
 * Handles RENEW.DEVICE.LOCK like the lock handler handles a new lock, but through
 * LockRepository.renew. Success publishes the same DEVICE.LOCK reply with the new expiration, so a
 * requester can treat lock and renew replies alike.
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
 * RENEW.DEVICE.LOCK {deviceId, lockId}: answers DEVICE.LOCK {deviceId, lockId, expirationTime
 * (epoch ms)}, or OPERATION.UNSUCCESSFUL unless the device is locked with that lockId.
 */
@Singleton
public class RenewDeviceLockHandler implements SingleEventHandler {
    private final DeviceRegistry deviceRegistry;
    private final LockRepository locks;
    private final EventService eventService;

    @Inject
    public RenewDeviceLockHandler(DeviceRegistry deviceRegistry, LockRepository locks, EventService eventService) {
        this.deviceRegistry = deviceRegistry;
        this.locks = locks;
        this.eventService = eventService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.RENEW_DEVICE_LOCK;
    }

    @Override
    public void handle(Event event) {
        DeviceId deviceId = event.get("deviceId", DeviceId.class);
        UUID lockId = event.get("lockId", UUID.class);
        // Unlike lock, renew is passed only the device and lockId; an unknown device
        // short-circuits to empty without reaching the repository.
        Optional<Instant> expiration = deviceRegistry.getDevices().getDeviceById(deviceId)
                .flatMap(device -> locks.renew(device, lockId));
        var body = Json.builder().append("deviceId", deviceId.toString()).append("lockId", lockId);
        // Unlike the lock handler, success is not logged here; only a refusal is.
        if (expiration.isPresent()) {
            // Epoch milliseconds again: an expiration 2.5 seconds after the epoch is sent as 2500.
            eventService.publishWithReference(ProducedEventName.DEVICE_LOCK, event,
                    body.append("expirationTime", expiration.get().toEpochMilli()).build());
        } else {
            Log.warn("device_lock_renewal_refused", kv("deviceId", deviceId), kv("lockId", lockId));
            // The reason covers both an unknown device and a lock held under another lockId, or no
            // lock at all.
            eventService.publishWithReference(ProducedEventName.OPERATION_UNSUCCESSFUL, event,
                    body.append("reason", "Device unknown or not locked with this lock").build());
        }
    }
}
