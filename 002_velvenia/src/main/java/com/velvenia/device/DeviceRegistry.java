package com.velvenia.device;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.environment.Environment;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.exception.UnexpectedResponseException;
import com.velvenia.event.service.EventService;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;

import java.util.List;
import java.util.Optional;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

@Singleton
public class DeviceRegistry {

    /**
     * For these responses retrying cannot help, so they are rethrown instead of retried.
     */
    private static final List<String> BAD_EVENTS = List.of(
        "RESOURCE.NOT.FOUND",
        "EVENT.UNAUTHORIZED",
        "EVENT.MALFORMED");

    private final EventService eventService;

    /**
     * Null until fetchDevices() succeeds and set only once; both public accessors check this.
     */
    private Devices devices;

    @Inject
    public DeviceRegistry(EventService eventService) {
        this.eventService = eventService;
    }

    public void fetchDevices() {
        if (devices != null) {
            throw new IllegalStateException("fetchDevices() called after devices were fetched.");
        }
        List<DeviceSettings> deviceSettings = waitForConnectorDevices();
        devices = new DevicesImpl(this, deviceSettings);

        // Counts physical devices that have a scanner, for the log line only.
        long scanners = devices.getPhysicalDevices().stream().filter(device -> device.getScanner().isPresent()).count();

        Log.info("devices_retrieved",
                kv("logicalDevices", deviceSettings.size()),
                kv("physicalDevices", devices.getPhysicalDevices().size()),
                kv("scanners", scanners));

        Log.debug("Physical devices configured:");
        for (PhysicalDevice device: devices.getPhysicalDevices()) {
            Log.debug("  %s", device);
        }
    }

    public Devices getDevices() {
        if (devices == null) {
            throw new IllegalStateException("getDevices() called before devices were fetched.");
        }
        return devices;
    }

    private List<DeviceSettings> waitForConnectorDevices() {
        JsonObject body = Json.builder()
                .append("connectorId", Environment.CONNECTOR_ID.orElseThrow())
                .build();

        // Start with a 1 sec. (1000 ms.) retry timeout.
        long retrySeconds = 1;

        // Retry forever until we get the devices.
        while (true) {
            // Waits are 1, 2, 4, 8 s and so on with no cap; the tenth retry waits 512 s. An
            // interrupt skips the doubling and retries at once.
            Optional<List<DeviceSettings>> optionalConfigEvent = getConnectorDevices(body);
            if (optionalConfigEvent.isPresent()) {
                return optionalConfigEvent.get();
            } else {
                try {
                    // Double the timeout.
                    Thread.sleep(retrySeconds * 1000);
                    retrySeconds *= 2;
                } catch (InterruptedException iex) {
                    /* If interrupted, then just try again immediately. */
                }
            }
        }
    }

    public Optional<List<DeviceSettings>> getConnectorDevices(JsonObject body) {
        Log.info("retrieving_devices");
        try {
            return Optional.of(publishGetConnectorDevices(body));
        } catch (UnexpectedResponseException e) {
            Event response = e.getResponseEvent();
            if (BAD_EVENTS.contains(response.getName())) {
                Log.error("retrieving_devices_failed",
                        kv("event", response.getName()),
                        kv("body", response.getBody()));

                // Retrying cannot help; rethrow.
                throw e;
            }
            // Unexpected response, return empty.
            Log.error(e, "retrying_retrieving_devices");
            return Optional.empty();
        } catch (Exception e) {
            Log.error(e, "retrying_retrieving_devices");
            return Optional.empty();
        }
    }

    private List<DeviceSettings> publishGetConnectorDevices(JsonObject body) {
        var event = eventService.publishForResponse(
                ProducedEventName.GET_CONNECTOR_DEVICES,
                ConsumedEventName.DEVICES,
                body).blockingGet();
        return DeviceSettings.fromListEvent(event);
    }

    /**
     * Single attempt with no retry; any failure from the response or its parsing reaches the
     * caller.
     */
    public DeviceSettings getDeviceSettings(DeviceId deviceId) {
        var event = eventService.publishForResponse(
                ProducedEventName.GET_DEVICE,
                ConsumedEventName.DEVICE,
                kv("deviceId", deviceId)).blockingGet();
        return DeviceSettings.fromEvent(event);
    }
}
