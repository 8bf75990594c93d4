/*
 * Handles UNLOCK.DEVICE by asking the lock repository to release a device's lock and replying with
 * DEVICE.UNLOCKED or OPERATION.UNSUCCESSFUL, each echoing deviceId and lockId. Unlike lock and
 * renew, the repository answers with a plain boolean, not an expiration.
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

import java.util.UUID;

/**
 * UNLOCK.DEVICE {deviceId, lockId}: answers DEVICE.UNLOCKED {deviceId, lockId}, also when the device
 * was not locked, or OPERATION.UNSUCCESSFUL when the device is unknown or held by another lockId.
 */
@Singleton
public class UnlockDeviceHandler implements SingleEventHandler {
    private final DeviceRegistry deviceRegistry;
    private final LockRepository locks;
    private final EventService eventService;

    @Inject
    public UnlockDeviceHandler(DeviceRegistry deviceRegistry, LockRepository locks, EventService eventService) {
        this.deviceRegistry = deviceRegistry;
        this.locks = locks;
        this.eventService = eventService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.UNLOCK_DEVICE;
    }

    @Override
    public void handle(Event event) {
        DeviceId deviceId = event.get("deviceId", DeviceId.class);
        UUID lockId = event.get("lockId", UUID.class);
        // An unknown device maps to false without reaching the repository, so it lands in the same
        // branch as a refused unlock; true comes only from unlock.
        boolean unlocked = deviceRegistry.getDevices().getDeviceById(deviceId)
                .map(device -> locks.unlock(device, lockId))
                .orElse(false);
        // Shared start of both replies, with deviceId as its plain id string.
        var body = Json.builder().append("deviceId", deviceId.toString()).append("lockId", lockId);
        if (unlocked) {
            Log.info("device_unlocked", kv("deviceId", deviceId), kv("lockId", lockId));
            // The success reply carries only deviceId and lockId, with no expiration field.
            eventService.publishWithReference(ProducedEventName.DEVICE_UNLOCKED, event, body.build());
        } else {
            Log.warn("device_unlock_refused", kv("deviceId", deviceId), kv("lockId", lockId));
            // The reason text covers both causes, so the reply does not say whether the device was
            // unknown or held by another lock.
            eventService.publishWithReference(ProducedEventName.OPERATION_UNSUCCESSFUL, event,
                    body.append("reason", "Device unknown or locked with another lock").build());
        }
    }
}
