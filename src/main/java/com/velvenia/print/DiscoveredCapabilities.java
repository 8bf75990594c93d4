/*
 * Describes what a printer reports it can do, with the media sizes reduced to the known
 * PaperFormat constants.
 */
package com.velvenia.print;

import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.PrinterCapabilities;

import java.util.List;

public record DiscoveredCapabilities(
        List<PaperFormat> paperFormats,
        List<Color> colorModes,
        List<Duplex> duplexModes
) {

    /**
     * Each reported media size is matched against the formats' IPP sizes. Sizes with no match give
     * an empty Optional and are dropped. The color and duplex lists are passed through unchanged.
     */
    public static DiscoveredCapabilities fromCapabilities(PrinterCapabilities capabilities) {
        List<PaperFormat> paperFormats = capabilities.mediaSizesSupported().stream()
                .flatMap(mediaSize -> PaperFormat.fromIppMediaSize(mediaSize).stream())
                .toList();

        return new DiscoveredCapabilities(paperFormats, capabilities.colorsSupported(), capabilities.duplexSupported());
    }
}
