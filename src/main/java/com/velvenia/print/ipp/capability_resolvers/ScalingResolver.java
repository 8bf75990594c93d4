/*
 * Turns the printer's print-scaling-supported keywords into scaling modes on the builder.
 */
package com.velvenia.print.ipp.capability_resolvers;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;
import com.velvenia.print.models.Scaling;

/**
 * Scaling modes from print-scaling-supported; unknown keywords are left out.
 */
class ScalingResolver implements CapabilityResolver {
    @Override
    public void resolve(PrinterCapabilitiesBuilder builder, Response response) {
        // IGNORE is never offered as a capability, matching ScalingAttribute, which never sends it
        // in a job. distinct drops repeats while keeping the printer's order.
        builder.withScalingModesSupported(response.getValues(Tag.printerAttributes, Types.printScalingSupported).stream()
                .map(Scaling::fromString)
                .filter(scaling -> scaling != Scaling.IGNORE)
                .distinct()
                .toList());
    }
}
