package com.velvenia.print;

import com.velvenia.print.envisionwarejqe.EnvisionwareJqePrinterProvider;
import com.velvenia.print.ipp.IppPrinterProvider;
import com.velvenia.print.models.Printer;

import java.net.URI;
import java.util.List;

/**
 * Makes the printer for a URI through the first provider that supports its scheme.
 */
public class PrinterFactory {
    private final List<PrinterProvider> providers = List.of(new IppPrinterProvider(), new EnvisionwareJqePrinterProvider());

    /**
     * A scheme no provider supports throws IllegalArgumentException.
     */
    public Printer create(URI printerUri) {
        String scheme = printerUri.getScheme();
        return providers.stream()
                .filter(provider -> scheme != null && provider.supportsScheme(scheme))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No printer provider for URI " + printerUri))
                .provide(printerUri);
    }
}
