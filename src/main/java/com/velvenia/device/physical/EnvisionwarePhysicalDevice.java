package com.velvenia.device.physical;

import com.velvenia.device.DeviceId;
import com.velvenia.envisionware.PrinterFamilyMap;
import com.velvenia.print.Document;
import com.velvenia.print.PrinterFactory;
import com.velvenia.print.envisionwarejqe.EnvisionwareJqePrinter;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;

/**
 * An EnvisionWare JQE server ("envisionware-jqe:<host>") whose printer families serve the device
 * ids: each document goes to the family configured for its device, paper format, colour and duplex.
 */
public class EnvisionwarePhysicalDevice implements PhysicalDevice {
    private final Set<DeviceId> deviceIds;
    private final URI printerUri;
    private final PrinterFamilyMap<EnvisionwareJqePrinter> printerFamilyMap;

    public EnvisionwarePhysicalDevice(PrinterFactory printerFactory, Set<DeviceId> deviceIds, URI printerUri,
            PrinterFamilyMap<String> printerFamilies) {
        this.deviceIds = deviceIds;
        this.printerUri = printerUri;
        // The family printer's URI is the server's URI plus ";<url-encoded family name>".
        this.printerFamilyMap = printerFamilies.mapValues(family -> (EnvisionwareJqePrinter) printerFactory.create(
                URI.create(printerUri + ";" + URLEncoder.encode(family, StandardCharsets.UTF_8))));
    }

    public PrinterFamilyMap<EnvisionwareJqePrinter> getPrinterFamilyMap() {
        return printerFamilyMap;
    }

    @Override
    public Set<DeviceId> getDeviceIds() {
        return deviceIds;
    }

    @Override
    public URI getPrinterUri() {
        return printerUri;
    }

    /**
     * Empty when no family is configured for the document's device, paper format, colour and duplex.
     */
    @Override
    public Optional<Printer> getPrinterForDocument(Document document) {
        return printerFamilyMap.get(document.deviceId(), document.paperFormat(), document.color(), document.duplex())
                .map(Printer.class::cast);
    }

    /**
     * Any one family printer; they all answer for the same server.
     */
    @Override
    public Printer getDefaultPrinter() {
        return printerFamilyMap.map().values().stream()
                .flatMap(paperFormats -> paperFormats.values().stream())
                .flatMap(colors -> colors.values().stream())
                .flatMap(duplexes -> duplexes.values().stream())
                .findFirst()
                .orElseThrow();
    }

    @Override
    public Optional<Scanner> getScanner() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "EnvisionwarePhysicalDevice{deviceIds=" + deviceIds + ", printerUri=" + printerUri + '}';
    }
}
