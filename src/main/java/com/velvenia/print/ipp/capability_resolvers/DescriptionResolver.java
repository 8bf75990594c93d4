/*
 * Copies the printer's descriptive attributes onto the builder, each only when the printer sent
 * it, so missing ones leave the builder's values untouched.
 */
package com.velvenia.print.ipp.capability_resolvers;

import com.hp.jipp.encoding.Name;
import com.hp.jipp.encoding.Tag;
import com.hp.jipp.encoding.Text;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

import java.util.Comparator;

/**
 * Name, location, info, make and model, speeds and the highest supported IPP version.
 */
class DescriptionResolver implements CapabilityResolver {
    @Override
    public void resolve(PrinterCapabilitiesBuilder builder, Response response) {
        // Name and Text wrappers are unwrapped to plain strings; the page speeds further down are
        // passed on as they come.
        response.getValue(Tag.printerAttributes, Types.printerName).map(Name::getValue).ifPresent(builder::withName);
        response.getValue(Tag.printerAttributes, Types.printerLocation).map(Text::getValue).ifPresent(builder::withLocation);
        response.getValue(Tag.printerAttributes, Types.printerInfo).map(Text::getValue).ifPresent(builder::withInfo);
        response.getValue(Tag.printerAttributes, Types.printerMakeAndModel).map(Text::getValue).ifPresent(builder::withMakeAndModel);
        response.getValue(Tag.printerAttributes, Types.pagesPerMinute).ifPresent(builder::withPagesPerMinute);
        response.getValue(Tag.printerAttributes, Types.pagesPerMinuteColor).ifPresent(builder::withPagesPerMinuteColor);
        // The listed versions are compared in their natural order and only the largest is kept:
        // "1.1", "2.0" and "2.2" give "2.2". With none listed, no version is set.
        response.getValues(Tag.printerAttributes, Types.ippVersionsSupported).stream()
                .max(Comparator.naturalOrder())
                .ifPresent(builder::withIppVersion);
    }
}
