/*
 * handle reads the type and the URI and sends the request to probePrinter or probeScanner. Each of
 * these turns an unreachable device into NOT_FOUND and an answering device into a result with
 * details. A parse failure, an unknown type or any RuntimeException ends in ERROR, with the
 * exception's message as details. The result is always published, referencing the request event.
 */
package com.velvenia.probe;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;
import static com.velvenia.utils.json.JsonKeyValuePair.toJsonObject;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.aspects.SingleEventHandler;
import com.velvenia.device.DeviceType;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;
import com.velvenia.print.PrinterFactory;
import com.velvenia.print.exceptions.CapabilityException;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.scanner.ScannerException;
import com.velvenia.scanner.ScannerFactory;

import java.net.URI;

/**
 * Answers PROBE.CONNECTOR.URI ("uri", "type" printer or scanner) with CONNECTOR.URI.PROBED: FOUND
 * with the device's details, NOT_FOUND when nothing answers there as that type, ERROR (with a
 * message) for an unknown type or a request that cannot be probed.
 */
@Singleton
public class Probe implements SingleEventHandler {
    /**
     * Shared by all probes; a new Printer is created from it for each URI probed.
     */
    private static final PrinterFactory PRINTER_FACTORY = new PrinterFactory();

    private final EventService eventService;

    @Inject
    public Probe(EventService eventService) {
        this.eventService = eventService;
    }

    public enum Result {
        FOUND,
        NOT_FOUND,
        ERROR
    }

    /**
     * details is the JSON sent as the event's details field; it is an empty object for NOT_FOUND.
     */
    public record ProbeResult(Result result, JsonObject details) {
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.PROBE_CONNECTOR_URI;
    }

    @Override
    public void handle(Event event) {
        ProbeResult probeResult;
        try {
            // The type is parsed before the URI is read, so an unknown type is reported even when
            // the URI is also bad.
            DeviceType type = DeviceType.fromString(event.getOptional("type", String.class).orElse(null));
            URI uri = event.get("uri", URI.class);
            // The switch covers both device types and has no default.
            probeResult = switch (type) {
                case PRINTER -> probePrinter(uri);
                case SCANNER -> probeScanner(uri);
            };
        } catch (UnknownTypeException | RuntimeException e) {
            Log.warn(e, "probe_failed", kv("body", event.getBody()));
            // The message may be null, and it is then sent as a null value.
            probeResult = new ProbeResult(Result.ERROR, toJsonObject(kv("message", e.getMessage())));
        }
        Log.info("uri_probed", kv("body", event.getBody()), kv("result", probeResult.result().name()));
        eventService.publishWithReference(ProducedEventName.CONNECTOR_URI_PROBED, event,
                kv("result", probeResult.result().name()), kv("details", probeResult.details()));
    }

    private ProbeResult probePrinter(URI uri) {
        try {
            // A device that returns its capabilities is converted into a result with its details.
            return PrinterCapabilitiesConverter.fromCapabilities(PRINTER_FACTORY.create(uri).getCapabilities());
        } catch (CapabilityException e) {
            // The device answered but its capabilities could not be read, and the converter builds
            // a result that says so.
            return PrinterCapabilitiesConverter.fromCapabilitiesError(e);
        } catch (OperationFailedException | ConnectionException e) {
            // A failed operation or connection counts as nothing being at the URI.
            return notFound();
        }
    }

    private ProbeResult probeScanner(URI uri) {
        try {
            var capabilities = ScannerFactory.create(uri).getCapabilities();
            // Only the make and model are reported for a scanner.
            return new ProbeResult(Result.FOUND, toJsonObject(kv("makeAndModel", capabilities.makeAndModel())));
        } catch (ScannerException e) {
            return notFound();
        }
    }

    private static ProbeResult notFound() {
        // An empty object rather than null, so the details field is always a JSON object.
        return new ProbeResult(Result.NOT_FOUND, new JsonObject());
    }
}
