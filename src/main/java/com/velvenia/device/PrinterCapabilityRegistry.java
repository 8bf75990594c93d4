package com.velvenia.device;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Capabilities per printer, asked of the printer once and kept. A failed request is logged and
 * gives null ("unknown"); the next call asks again.
 */
@Singleton
public class PrinterCapabilityRegistry {
    private final Map<Printer, PrinterCapabilities> capabilities = new ConcurrentHashMap<>();

    public @Nullable PrinterCapabilities getPrinterCapabilities(Printer printer) {
        PrinterCapabilities known = capabilities.get(printer);
        if (known != null) {
            return known;
        }
        try {
            PrinterCapabilities fetched = printer.getCapabilities();
            capabilities.put(printer, fetched);
            return fetched;
        } catch (Exception e) {
            Log.warn(e, "printer_capabilities_unknown", kv("printer", printer.toString()));
            return null;
        }
    }
}
