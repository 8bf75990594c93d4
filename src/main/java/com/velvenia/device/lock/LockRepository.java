package com.velvenia.device.lock;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.ServerTime;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;
import com.velvenia.utils.ScheduleUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Locks of physical devices. An external lock is taken by the cloud (LOCK.DEVICE) for a lockId and
 * lasts LOCK_DURATION unless renewed; when it lapses, DEVICE.UNLOCKED is sent. An internal lock is
 * held by the task that uses the device, one at a time per device: under the external lock only
 * with its lockId, otherwise only while the device has no external lock.
 */
@Singleton
public class LockRepository {
    private static final Duration LOCK_DURATION = Duration.ofMinutes(2);

    private final EventService eventService;
    private final Map<PhysicalDevice, ExternalLock> externalLocks = new HashMap<>();
    private final Map<PhysicalDevice, InternalDeviceLock> internalLocks = new HashMap<>();

    private record ExternalLock(DeviceId deviceId, UUID lockId, Instant expiration) {
        boolean isHeld() {
            return ServerTime.isBefore(expiration);
        }
    }

    @Inject
    public LockRepository(EventService eventService) {
        this.eventService = eventService;
        ScheduleUtils.scheduleWithFixedDelay(1, 1, TimeUnit.SECONDS, this::releaseExpiredLocks);
    }

    /**
     * Takes or extends the external lock; empty when another lockId holds the device.
     */
    public synchronized Optional<Instant> lock(PhysicalDevice device, DeviceId deviceId, UUID lockId) {
        var current = getExternalLock(device);
        if (current.isPresent() && !current.get().lockId().equals(lockId)) {
            return Optional.empty();
        }
        return Optional.of(putExternalLock(device, deviceId, lockId));
    }

    /**
     * Extends the external lock; empty unless it is held with this lockId.
     */
    public synchronized Optional<Instant> renew(PhysicalDevice device, UUID lockId) {
        return getExternalLock(device)
                .filter(lock -> lock.lockId().equals(lockId))
                .map(lock -> putExternalLock(device, lock.deviceId(), lockId));
    }

    /**
     * Releases the external lock; false when another lockId holds it. A device that is not locked
     * counts as unlocked. An internal lock taken under it is kept until its task closes it.
     */
    public synchronized boolean unlock(PhysicalDevice device, UUID lockId) {
        var current = getExternalLock(device);
        if (current.isPresent() && !current.get().lockId().equals(lockId)) {
            return false;
        }
        externalLocks.remove(device);
        return true;
    }

    public synchronized InternalDeviceLock lockInternal(PhysicalDevice device, UUID lockId) throws InternalDeviceLockException {
        boolean underExternalLock = getExternalLock(device).filter(lock -> lock.lockId().equals(lockId)).isPresent();
        if (!underExternalLock) {
            throw new InternalDeviceLockException("Device is not locked with lock " + lockId);
        }
        return takeInternalLock(device);
    }

    public synchronized InternalDeviceLock lockInternalWithoutExternalLock(PhysicalDevice device) throws InternalDeviceLockException {
        if (getExternalLock(device).isPresent()) {
            throw new InternalDeviceLockException("Device is locked externally");
        }
        return takeInternalLock(device);
    }

    private InternalDeviceLock takeInternalLock(PhysicalDevice device) throws InternalDeviceLockException {
        if (internalLocks.containsKey(device)) {
            throw new InternalDeviceLockException("Device is in use");
        }
        var lock = new InternalDeviceLock(device);
        internalLocks.put(device, lock);
        return lock;
    }

    private Optional<ExternalLock> getExternalLock(PhysicalDevice device) {
        return Optional.ofNullable(externalLocks.get(device)).filter(ExternalLock::isHeld);
    }

    private Instant putExternalLock(PhysicalDevice device, DeviceId deviceId, UUID lockId) {
        var expiration = ServerTime.now().plus(LOCK_DURATION);
        externalLocks.put(device, new ExternalLock(deviceId, lockId, expiration));
        return expiration;
    }

    private void releaseExpiredLocks() {
        List<ExternalLock> expired = new ArrayList<>();
        synchronized (this) {
            externalLocks.values().removeIf(lock -> !lock.isHeld() && expired.add(lock));
        }
        for (ExternalLock lock : expired) {
            Log.info("device_lock_expired", kv("deviceId", lock.deviceId()), kv("lockId", lock.lockId()));
            try {
                eventService.publish(ProducedEventName.DEVICE_UNLOCKED,
                        kv("deviceId", lock.deviceId().toString()), kv("lockId", lock.lockId()));
            } catch (RuntimeException e) {
                // One failed publish does not keep the other expired locks from being reported.
                Log.error(e, "device_unlocked_publish_error", kv("deviceId", lock.deviceId()));
            }
        }
    }

    /**
     * The right to use a device until closed; closing twice is harmless.
     */
    public final class InternalDeviceLock implements AutoCloseable {
        private final PhysicalDevice device;

        private InternalDeviceLock(PhysicalDevice device) {
            this.device = device;
        }

        @Override
        public void close() {
            synchronized (LockRepository.this) {
                internalLocks.remove(device, this);
            }
        }
    }

    public static class InternalDeviceLockException extends Exception {
        public InternalDeviceLockException(String message) {
            super(message);
        }
    }
}
