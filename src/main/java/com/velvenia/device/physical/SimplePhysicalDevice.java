package com.velvenia.device.physical;

import com.velvenia.device.DeviceId;
import com.velvenia.print.Document;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

/**
 * One printer that prints every document, with an optional scanner.
 */
public class SimplePhysicalDevice implements PhysicalDevice {
    private final Set<DeviceId> deviceIds;
    private final URI printerUri;
    private final Printer printer;
    private final Optional<Scanner> scanner;

    public SimplePhysicalDevice(Set<DeviceId> deviceIds, URI printerUri, Printer printer, Optional<Scanner> scanner) {
        this.deviceIds = deviceIds;
        this.printerUri = printerUri;
        this.printer = printer;
        this.scanner = scanner;
    }

    @Override
    public Set<DeviceId> getDeviceIds() {
        return deviceIds;
    }

    @Override
    public URI getPrinterUri() {
        return printerUri;
    }

    @Override
    public Optional<Printer> getPrinterForDocument(Document document) {
        return Optional.of(printer);
    }

    @Override
    public Printer getDefaultPrinter() {
        return printer;
    }

    @Override
    public Optional<Scanner> getScanner() {
        return scanner;
    }

    @Override
    public String toString() {
        return "SimplePhysicalDevice{deviceIds=" + deviceIds + ", printer=" + printer + ", scanner=" + scanner + '}';
    }
}
