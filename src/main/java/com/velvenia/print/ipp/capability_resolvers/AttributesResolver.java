/*
 * Copies every attribute of the printer-attributes group into a name-to-text map on the builder,
 * for raw lookups such as printer-uri-supported during discovery.
 */
package com.velvenia.print.ipp.capability_resolvers;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.encoding.Tag;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

import java.util.stream.Collectors;

/**
 * Every printer attribute by name, its values as text joined by commas.
 */
class AttributesResolver implements CapabilityResolver {
    @Override
    public void resolve(PrinterCapabilitiesBuilder builder, Response response) {
        builder.withAttributes(response.getAttributes(Tag.printerAttributes).stream()
                .collect(Collectors.toMap(Attribute::getName, a -> String.join(",", a.strings()), (first, second) -> first)));
    }
}
