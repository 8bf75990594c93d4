package com.velvenia.print.envisionwarejqe;

import com.velvenia.print.DiscoveredDevice;
import com.velvenia.print.PrinterProvider;
import com.velvenia.print.models.Printer;

import java.net.URI;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Serves "envisionware-jqe:<host>;<url-encoded printer family>" URIs, one printer per family.
 */
public class EnvisionwareJqePrinterProvider implements PrinterProvider {

    @Override
    public boolean supportsScheme(String scheme) {
        return "envisionware-jqe".equalsIgnoreCase(scheme);
    }

    @Override
    public Printer provide(URI printerUri) {
        return new EnvisionwareJqePrinter(printerUri);
    }

    /**
     * A JQE server does not list its printer families, so there is nothing to discover here; the
     * servers themselves are found by EnvisionwareJqeDiscoverer.
     */
    @Override
    public List<DiscoveredDevice> discoverDevices(@Nullable URI serverUri) {
        return List.of();
    }
}
