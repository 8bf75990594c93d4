/*
 * Fills the builder's supported media sizes from the media-size-supported values in the
 * printer-attributes group, through MediaSizeConverter; if the group or attribute is absent,
 * Response.getValues yields an empty list.
 */
package com.velvenia.print.ipp.capability_resolvers;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.convert.MediaSizeConverter;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

class MediaSizeResolver implements CapabilityResolver {
    @Override
    public void resolve(PrinterCapabilitiesBuilder builder, Response response) {
        builder.withMediaSizesSupported(MediaSizeConverter.mapToMediaSize(response.getValues(Tag.printerAttributes, Types.mediaSizeSupported)));
    }
}
