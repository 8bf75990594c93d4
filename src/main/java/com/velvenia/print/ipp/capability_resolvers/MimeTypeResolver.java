/*
 * Passes the printer's document formats to the builder unchanged, keeping their order and any
 * repeats.
 */
package com.velvenia.print.ipp.capability_resolvers;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

/**
 * Document formats from document-format-supported.
 */
class MimeTypeResolver implements CapabilityResolver {
    @Override
    public void resolve(PrinterCapabilitiesBuilder builder, Response response) {
        // Values are MIME media types such as application/pdf.
        builder.withMimeTypes(response.getValues(Tag.printerAttributes, Types.documentFormatSupported));
    }
}
