package com.velvenia.device.physical;

import com.velvenia.device.DeviceId;
import com.velvenia.print.Document;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

/**
 * One machine behind a printer URI, shared by all device ids configured with that URI.
 */
public interface PhysicalDevice {
    Set<DeviceId> getDeviceIds();

    URI getPrinterUri();

    /**
     * The printer that prints this document; empty when none fits it.
     */
    Optional<Printer> getPrinterForDocument(Document document);

    /**
     * The printer asked for status and capabilities.
     */
    Printer getDefaultPrinter();

    Optional<Scanner> getScanner();
}
