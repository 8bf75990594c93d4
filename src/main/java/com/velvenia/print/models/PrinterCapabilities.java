package com.velvenia.print.models;

import java.util.List;
import java.util.Map;

/**
 * What a printer reports about itself and can print; built by PrinterCapabilitiesBuilder.
 */
public interface PrinterCapabilities {
    String name();

    String location();

    String info();

    String makeAndModel();

    int pagesPerMinute();

    int pagesPerMinuteColor();

    List<Color> colorsSupported();

    List<MediaSize> mediaSizesSupported();

    List<Duplex> duplexSupported();

    String ippVersion();

    /**
     * Further printer attributes by name, as text.
     */
    Map<String, String> attributes();

    boolean isPdfPrintSupported();

    List<Scaling> scalingModesSupported();

    /**
     * Supported document formats as MIME type strings.
     */
    List<String> mimeTypes();
}
