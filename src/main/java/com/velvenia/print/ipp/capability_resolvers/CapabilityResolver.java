package com.velvenia.print.ipp.capability_resolvers;

import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

import java.util.List;

/**
 * Reads one part of the printer capabilities from a Get-Printer-Attributes response.
 */
public interface CapabilityResolver {
    void resolve(PrinterCapabilitiesBuilder builder, Response response);

    /**
     * Every resolver; together they fill all capabilities.
     */
    static List<CapabilityResolver> all() {
        return List.of(new DescriptionResolver(), new ColorResolver(), new DuplexResolver(), new MediaSizeResolver(),
                new ScalingResolver(), new MimeTypeResolver(), new AttributesResolver());
    }
}
