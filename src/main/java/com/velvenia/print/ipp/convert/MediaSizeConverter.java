/*
 * Turns IPP media-size-supported entries into MediaSize values in hundredths of a millimetre, the
 * unit IPP uses for media dimensions.
 */
package com.velvenia.print.ipp.convert;

import com.hp.jipp.model.MediaSizeSupported;
import com.velvenia.print.models.MediaSize;

import java.util.List;
import java.util.stream.Collectors;

public class MediaSizeConverter {
    public static List<MediaSize> mapToMediaSize(List<MediaSizeSupported> mediaSizeSupport) {
        return mediaSizeSupport.stream()
                .filter(m -> m.getXDimension().getSimpleInt() && m.getYDimension().getSimpleInt())
                .map(m -> MediaSize
                        .from(MediaSize.Scale.CENTI_MILLI_METRES)
                        .width(m.getXDimension().getStart())
                        .height(m.getYDimension().getStart())
                        .build())
                .collect(Collectors.toList());
    }
}
