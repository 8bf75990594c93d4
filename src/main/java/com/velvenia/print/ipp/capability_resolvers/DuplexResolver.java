/*
 * Turns the printer's sides-supported keywords into duplex modes on the builder.
 */
package com.velvenia.print.ipp.capability_resolvers;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Sides;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

import java.util.Map;
import java.util.Objects;

/**
 * Duplex modes from sides-supported.
 */
class DuplexResolver implements CapabilityResolver {
    /**
     * One keyword per duplex mode; any other keyword has no entry and gets no mode.
     */
    private static final Map<String, Duplex> SIDES = Map.of(
            Sides.oneSided, Duplex.DUPLEX_NONE,
            Sides.twoSidedLongEdge, Duplex.DUPLEX_LONG_EDGE,
            Sides.twoSidedShortEdge, Duplex.DUPLEX_SHORT_EDGE);

    @Override
    public void resolve(PrinterCapabilitiesBuilder builder, Response response) {
        // Unknown keywords map to null and are dropped, and distinct removes repeats while keeping
        // the printer's order. For example, [one-sided, two-sided-long-edge] gives [DUPLEX_NONE,
        // DUPLEX_LONG_EDGE].
        builder.withDuplexSupported(response.getValues(Tag.printerAttributes, Types.sidesSupported).stream()
                .map(SIDES::get)
                .filter(Objects::nonNull)
                .distinct()
                .toList());
    }
}
