/*
 * Accepts ipp and ipps printer URIs and builds an IppPrinter for each. Discovery asks an
 * IppPrinter at the server URI for its capabilities and turns the answer into at most one
 * DiscoveredDevice. That device's printer URI is picked from the printer's own
 * printer-uri-supported list.
 */
package com.velvenia.print.ipp;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.velvenia.logging.Log;
import com.velvenia.print.DiscoveredCapabilities;
import com.velvenia.print.DiscoveredDevice;
import com.velvenia.print.PrinterProvider;
import com.velvenia.print.exceptions.CapabilityException;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Serves "ipp" and "ipps" URIs.
 */
public class IppPrinterProvider implements PrinterProvider {

    @Override
    public boolean supportsScheme(String scheme) {
        // Comparison ignores case, so "IPPS" matches too; PrinterFactory tries this provider
        // before the JQE one.
        return "ipp".equalsIgnoreCase(scheme) || "ipps".equalsIgnoreCase(scheme);
    }

    @Override
    public Printer provide(URI printerUri) {
        return new IppPrinter(printerUri);
    }

    /**
     * The printer that answers at the server's URI, under the first printer-uri-supported of the
     * server's scheme (the server URI itself when it names none). No server, or a server that does
     * not answer, gives no devices.
     */
    @Override
    public List<DiscoveredDevice> discoverDevices(@Nullable URI serverUri) {
        if (serverUri == null) {
            return List.of();
        }
        try {
            PrinterCapabilities capabilities = new IppPrinter(serverUri).getCapabilities();
            URI printerUri = Optional.ofNullable(capabilities.attributes().get("printer-uri-supported")).stream()
                    .flatMap(uris -> Arrays.stream(uris.split(",")))
                    .map(URI::create)
                    .filter(uri -> serverUri.getScheme().equalsIgnoreCase(uri.getScheme()))
                    .findFirst()
                    .orElse(serverUri);
            // The server URI is kept beside the chosen printer URI, and the device name is the one
            // from the capabilities.
            return List.of(new DiscoveredDevice(printerUri, serverUri, capabilities.name(),
                    DiscoveredCapabilities.fromCapabilities(capabilities)));
        } catch (OperationFailedException | ConnectionException | CapabilityException e) {
            // Only these three checked failures are caught here; each is logged as a warning and
            // discovery yields an empty list instead of failing.
            Log.warn(e, "ipp_discovery_failed", kv("serverUri", serverUri));
            return List.of();
        }
    }
}
