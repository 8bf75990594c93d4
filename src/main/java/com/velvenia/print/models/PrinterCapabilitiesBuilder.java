/*
 * Collects capability values through chained with-methods, each returning this, and builds an
 * immutable PrinterCapabilities record. List and map setters copy their argument, so later changes
 * to the caller's collection do not reach the builder or any built result. String and int setters
 * store the value as given, null included. isPdfPrintSupported is derived only inside build, so
 * withMimeTypes may be called in any order, and the builder can be reused for further builds.
 */
package com.velvenia.print.models;

import java.util.List;
import java.util.Map;

/**
 * Collects capabilities one by one; values never set are empty ("", 0, empty lists and map), and
 * PDF printing is supported when the MIME types include PDF.
 */
public class PrinterCapabilitiesBuilder {
    /**
     * Unset strings are "" rather than null.
     */
    private String name = "";
    private String location = "";
    private String info = "";
    private String makeAndModel = "";
    /**
     * Zero when the printer reports no speed.
     */
    private int pagesPerMinute;
    private int pagesPerMinuteColor;
    private List<Color> colorsSupported = List.of();
    private List<MediaSize> mediaSizesSupported = List.of();
    private List<Duplex> duplexSupported = List.of();
    private String ippVersion = "";
    private Map<String, String> attributes = Map.of();
    private List<Scaling> scalingModesSupported = List.of();
    private List<String> mimeTypes = List.of();

    public PrinterCapabilitiesBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public PrinterCapabilitiesBuilder withLocation(String location) {
        this.location = location;
        return this;
    }

    public PrinterCapabilitiesBuilder withInfo(String info) {
        this.info = info;
        return this;
    }

    public PrinterCapabilitiesBuilder withMakeAndModel(String makeAndModel) {
        this.makeAndModel = makeAndModel;
        return this;
    }

    public PrinterCapabilitiesBuilder withPagesPerMinute(int pagesPerMinute) {
        this.pagesPerMinute = pagesPerMinute;
        return this;
    }

    public PrinterCapabilitiesBuilder withPagesPerMinuteColor(int pagesPerMinuteColor) {
        this.pagesPerMinuteColor = pagesPerMinuteColor;
        return this;
    }

    public PrinterCapabilitiesBuilder withColorsSupported(List<Color> colorsSupported) {
        // List.copyOf gives an unmodifiable list and throws NullPointerException for a null list
        // or any null element.
        this.colorsSupported = List.copyOf(colorsSupported);
        return this;
    }

    public PrinterCapabilitiesBuilder withMediaSizesSupported(List<MediaSize> mediaSizesSupported) {
        this.mediaSizesSupported = List.copyOf(mediaSizesSupported);
        return this;
    }

    public PrinterCapabilitiesBuilder withDuplexSupported(List<Duplex> duplexSupported) {
        this.duplexSupported = List.copyOf(duplexSupported);
        return this;
    }

    public PrinterCapabilitiesBuilder withIppVersion(String ippVersion) {
        this.ippVersion = ippVersion;
        return this;
    }

    public PrinterCapabilitiesBuilder withAttributes(Map<String, String> attributes) {
        // Map.copyOf likewise rejects a null map, null keys and null values.
        this.attributes = Map.copyOf(attributes);
        return this;
    }

    public PrinterCapabilitiesBuilder withScalingModesSupported(List<Scaling> scalingModesSupported) {
        this.scalingModesSupported = List.copyOf(scalingModesSupported);
        return this;
    }

    public PrinterCapabilitiesBuilder withMimeTypes(List<String> mimeTypes) {
        this.mimeTypes = List.copyOf(mimeTypes);
        return this;
    }

    public PrinterCapabilities build() {
        // The check is an exact string match: ["application/pdf", "image/urf"] gives true, while
        // "application/PDF" gives false.
        return new Built(name, location, info, makeAndModel, pagesPerMinute, pagesPerMinuteColor, colorsSupported,
                mediaSizesSupported, duplexSupported, ippVersion, attributes,
                mimeTypes.contains(MimeType.PDF.toString()), scalingModesSupported, mimeTypes);
    }

    /**
     * Callers only see the interface. The component order must match the argument order in build,
     * with isPdfPrintSupported between attributes and scalingModesSupported.
     */
    private record Built(
            String name,
            String location,
            String info,
            String makeAndModel,
            int pagesPerMinute,
            int pagesPerMinuteColor,
            List<Color> colorsSupported,
            List<MediaSize> mediaSizesSupported,
            List<Duplex> duplexSupported,
            String ippVersion,
            Map<String, String> attributes,
            boolean isPdfPrintSupported,
            List<Scaling> scalingModesSupported,
            List<String> mimeTypes
    ) implements PrinterCapabilities {
    }
}
