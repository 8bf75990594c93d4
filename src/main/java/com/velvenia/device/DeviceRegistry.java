/*
 * Fetches the device configuration once from a connector over request/response events, builds a
 * device collection from it, and caches per-device print format defaults. fetchDevices must run
 * first. It blocks in waitForConnectorDevices until a device list arrives, then builds DevicesImpl
 * and two maps keyed by DeviceId. getDevices, getMimeType and getIppDocumentFormatOverride read
 * that state afterwards. getDeviceSettings queries one device directly and does not touch the
 * cached state.
 */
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
import com.velvenia.print.models.MimeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

@Singleton
public class DeviceRegistry {
    /**
     * These are response event names that end the retry loop: getConnectorDevices rethrows on them
     * instead of returning empty.
     */
    private static final List<String> BAD_EVENTS = List.of("RESOURCE.NOT.FOUND", "EVENT.UNAUTHORIZED", "EVENT.MALFORMED");

    private final EventService eventService;
    /**
     * Null until fetchDevices completes, so fetchDevices and getDevices both use it as the
     * fetched-once flag.
     */
    private Devices devices;
    private Map<DeviceId, MimeType> mimeTypeMap;
    private Map<DeviceId, MimeType> ippDocumentFormatOverrideMap;

    @Inject
    public DeviceRegistry(EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * Runs once only; a second call throws because devices is already set. It blocks until the
     * connector returns devices, then logs counts and fills both maps from the same settings list.
     */
    public void fetchDevices() {
        if (devices != null) {
            throw new IllegalStateException("fetchDevices() called after devices were fetched.");
        }

        List<DeviceSettings> deviceSettings = waitForConnectorDevices();
        devices = new DevicesImpl(this, deviceSettings);
        // Counts physical devices with a scanner present; for example, 3 physical devices of which
        // 2 have scanners log scanners=2.
        long scanners = devices.getPhysicalDevices()
            .stream()
            .filter(physicalDevice -> physicalDevice.getScanner().isPresent())
            .count();

        Log.info(
            "devices_retrieved",
            kv("logicalDevices", deviceSettings.size()),
            kv("physicalDevices", devices.getPhysicalDevices().size()),
            kv("scanners", scanners)
        );

        Log.debug("Physical devices configured:");
        for (PhysicalDevice device : devices.getPhysicalDevices()) {
            Log.debug("  %s", device);
        }

        // Built after devices is assigned; until then getMimeType and getIppDocumentFormatOverride
        // have no map to read.
        mimeTypeMap = constructMimeTypeMap(deviceSettings);
        ippDocumentFormatOverrideMap = constructIppDocumentFormatOverrideMap(deviceSettings);
    }

    public Devices getDevices() {
        if (devices == null) {
            throw new IllegalStateException("getDevices() called before devices were fetched.");
        }

        return devices;
    }

    /**
     * Falls back to PDF for a DeviceId that was not in the fetched settings list.
     */
    public MimeType getMimeType(DeviceId deviceId) {
        return mimeTypeMap.getOrDefault(deviceId, MimeType.PDF);
    }

    /**
     * Returns null both for an unknown DeviceId and for a device whose defaults carry no override,
     * since the map stores nulls.
     */
    public MimeType getIppDocumentFormatOverride(DeviceId deviceId) {
        return ippDocumentFormatOverrideMap.get(deviceId);
    }

    private Map<DeviceId, MimeType> constructMimeTypeMap(List<DeviceSettings> deviceSettings) {
        Map<DeviceId, MimeType> mimeTypeMap = new HashMap<>();

        for (DeviceSettings settings : deviceSettings) {
            DeviceId deviceId = settings.deviceId;
            DeviceSettings.Printer printerSettings = settings.printer;

            // Missing defaults map to PDF. When defaults exist their mimeType is used, which
            // Defaults initialises to PDF unless the JSON sets it.
            MimeType mimeType = printerSettings.getDefaults() == null ? MimeType.PDF : printerSettings.getDefaults().mimeType;
            mimeTypeMap.put(deviceId, mimeType);
        }

        return mimeTypeMap;
    }

    private Map<DeviceId, MimeType> constructIppDocumentFormatOverrideMap(List<DeviceSettings> deviceSettings) {
        Map<DeviceId, MimeType> mimeTypeMap = new HashMap<>();

        for (DeviceSettings settings : deviceSettings) {
            DeviceId deviceId = settings.deviceId;
            DeviceSettings.Printer printerSettings = settings.printer;

            // Stores null for devices without defaults, so every fetched DeviceId still gets an
            // entry.
            MimeType ippDocumentFormatOverride = printerSettings.getDefaults() == null ? null : printerSettings.getDefaults().ippDocumentFormatOverride;
            mimeTypeMap.put(deviceId, ippDocumentFormatOverride);
        }

        return mimeTypeMap;
    }

    /**
     * Loops until devices arrive. Only a bad event rethrown by getConnectorDevices, a missing
     * CONNECTOR_ID or an interrupt ends it without a result. Each failed attempt doubles the wait:
     * 1 s, 2 s, 4 s, 8 s, and so on up to 60 s.
     */
    private List<DeviceSettings> waitForConnectorDevices() {
        JsonObject body = Json.builder()
            .append("connectorId", Environment.CONNECTOR_ID.orElseThrow())
            .build();

        // Delay in seconds before the next attempt; it doubles after each sleep and is capped at
        // 60.
        long retrySeconds = 1;

        while (true) {
            Optional<List<DeviceSettings>> connectorDevices = getConnectorDevices(body);

            if (connectorDevices.isPresent()) {
                return connectorDevices.get();
            }

            // If the sleep is interrupted, the loop ends with the interrupt flag restored.
            try {
                Thread.sleep(retrySeconds * 1000);
                retrySeconds = Math.min(retrySeconds * 2, 60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while retrieving devices", e);
            }
        }
    }
    /**
     * Makes a single attempt. It returns the list on success and returns empty for any retryable
     * failure, including an UnexpectedResponseException whose event name is not in BAD_EVENTS; it
     * rethrows only for those bad event names.
     */
    public Optional<List<DeviceSettings>> getConnectorDevices(JsonObject body) {
        Log.info("retrieving_devices");

        try {
            return Optional.of(publishGetConnectorDevices(body));
        } catch (UnexpectedResponseException e) {
            Event response = e.getResponseEvent();

            if (!isBadEvent(response)) {
                Log.error(e, "retrying_retrieving_devices");
                return Optional.empty();
            }

            Log.error(
                "retrieving_devices_failed",
                kv("event", response.getName()),
                kv("body", response.getBody())
            );

            throw e;
        } catch (Exception e) {
            Log.error(e, "retrying_retrieving_devices");
            return Optional.empty();
        }
    }

    /**
     * blockingGet waits for the DEVICES reply, and the list is parsed from that event's devices
     * array.
     */
    private List<DeviceSettings> publishGetConnectorDevices(JsonObject body) {
        Event event = eventService.publishForResponse(ProducedEventName.GET_CONNECTOR_DEVICES, ConsumedEventName.DEVICES, body).blockingGet();
        return DeviceSettings.fromListEvent(event);
    }

    /**
     * Requests one device with a GET_DEVICE event and blocks for the DEVICE reply; there is no
     * retry here, unlike the list fetch.
     */
    public DeviceSettings getDeviceSettings(DeviceId deviceId) {
        Event event = eventService.publishForResponse(ProducedEventName.GET_DEVICE, ConsumedEventName.DEVICE, kv("deviceId", deviceId)).blockingGet();
        return DeviceSettings.fromEvent(event);
    }

    /**
     * Matches the event name exactly against the list.
     */
    private static boolean isBadEvent(Event response) {
        return BAD_EVENTS.contains(response.getName());
    }
}
