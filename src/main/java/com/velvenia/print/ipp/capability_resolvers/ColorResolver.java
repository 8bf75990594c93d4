/*
 * Sets the builder's supported colours from the printer's answer, always in the same order:
 * monochrome first, then colour.
 */
package com.velvenia.print.ipp.capability_resolvers;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.PrintColorMode;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour from print-color-mode-supported; without it, color-supported decides whether colour is
 * offered beside monochrome.
 */
class ColorResolver implements CapabilityResolver {
    @Override
    public void resolve(PrinterCapabilitiesBuilder builder, Response response) {
        List<String> modes = response.getValues(Tag.printerAttributes, Types.printColorModeSupported);
        List<Color> colors = new ArrayList<>();
        // An empty list means no print-color-mode-supported values: monochrome is then assumed,
        // and colour is added only when color-supported is true, an absent value counting as
        // false.
        if (modes.isEmpty()) {
            colors.add(Color.STANDARD_MONOCHROME);
            if (response.getValue(Tag.printerAttributes, Types.colorSupported).orElse(false)) {
                colors.add(Color.STANDARD_COLOR);
            }
        } else {
            // Other keywords such as auto are ignored, so a printer listing only those ends with
            // an empty colour list.
            if (modes.contains(PrintColorMode.monochrome)) {
                colors.add(Color.STANDARD_MONOCHROME);
            }
            if (modes.contains(PrintColorMode.color)) {
                colors.add(Color.STANDARD_COLOR);
            }
        }
        builder.withColorsSupported(colors);
    }
}
