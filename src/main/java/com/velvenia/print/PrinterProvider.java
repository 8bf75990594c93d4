package com.velvenia.print;

import com.velvenia.print.models.Printer;

import java.net.URI;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Makes printers for the URI schemes it supports and discovers the devices it can serve.
 */
public interface PrinterProvider {
    boolean supportsScheme(String scheme);

    Printer provide(URI printerUri);

    /**
     * Devices this provider finds, on the given server when one is named.
     */
    List<DiscoveredDevice> discoverDevices(@Nullable URI serverUri);
}
