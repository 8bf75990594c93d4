/*
 * Runs as a Guava idle service whose startUp only queues work on the global thread pool and
 * returns at once. The queued task walks the registry's physical devices and looks up the
 * capabilities of each one's default printer. It condenses them with DiscoveredCapabilities and
 * publishes one UPDATE.DEVICE.CONFIG for each device id of that physical device, logging each one
 * sent.
 */
package com.velvenia.startup;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.PrinterCapabilityRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;
import com.velvenia.print.DiscoveredCapabilities;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.utils.ThreadUtils;
import com.velvenia.utils.json.JsonUtils;

/**
 * At start, describes every device to the cloud with one UPDATE.DEVICE.CONFIG per device id, from
 * the capabilities of its physical device's printer. Runs beside the start so an unreachable
 * printer does not hold it up; a printer whose capabilities are unknown is skipped.
 */
@Singleton
public class DeviceDescriptions extends AbstractIdleService {
    private final DeviceRegistry deviceRegistry;
    private final PrinterCapabilityRegistry capabilityRegistry;
    private final EventService eventService;

    @Inject
    public DeviceDescriptions(DeviceRegistry deviceRegistry, PrinterCapabilityRegistry capabilityRegistry, EventService eventService) {
        this.deviceRegistry = deviceRegistry;
        this.capabilityRegistry = capabilityRegistry;
        this.eventService = eventService;
    }

    @Override
    protected void startUp() {
        // Physical devices are handled one after another on one pooled thread, so each waits for
        // the previous device's lookup and publishing.
        ThreadUtils.run(() -> deviceRegistry.getDevices().getPhysicalDevices().forEach(this::describe));
    }

    /**
     * Nothing is stopped here: the queued task is not tracked and runs on even if the service
     * stops.
     */
    @Override
    protected void shutDown() {
    }

    private void describe(PhysicalDevice device) {
        PrinterCapabilities capabilities = capabilityRegistry.getPrinterCapabilities(device.getDefaultPrinter());
        // In this case none of the physical device's ids gets a description, and nothing is
        // logged.
        if (capabilities == null) {
            return;
        }
        // Condensed once per physical device and reused for each of its ids.
        var discovered = DiscoveredCapabilities.fromCapabilities(capabilities);
        for (DeviceId deviceId : device.getDeviceIds()) {
            // kv keeps each dotted key such as printer.description.name as one string. The
            // discovered lists go through Gson as JSON trees, because kv would otherwise write any
            // other object as its toString text.
            eventService.publish(ProducedEventName.UPDATE_DEVICE_CONFIG,
                    kv("deviceId", deviceId),
                    kv("printer.description.name", capabilities.name()),
                    kv("printer.description.makeAndModel", capabilities.makeAndModel()),
                    kv("printer.description.location", capabilities.location()),
                    kv("printer.description.info", capabilities.info()),
                    kv("printer.capabilities.paperFormats", JsonUtils.toGsonTree(discovered.paperFormats())),
                    kv("printer.capabilities.colorModes", JsonUtils.toGsonTree(discovered.colorModes())),
                    kv("printer.capabilities.duplexModes", JsonUtils.toGsonTree(discovered.duplexModes())),
                    kv("printer.capabilities.pdfPrintSupported", capabilities.isPdfPrintSupported()));
            // Logged once per device id, after publish has returned.
            Log.info("device_description_sent", kv("deviceId", deviceId));
        }
    }
}
