package com.velvenia.print.ipp.convert;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.model.MediaCol;
import com.hp.jipp.model.Types;
import com.velvenia.print.models.Margins;
import com.velvenia.print.models.MediaSize;
import com.velvenia.print.models.PrinterCapabilities;

import java.util.Comparator;

/**
 * media-col with the media size and the same margin on every side. The size is the printer's own
 * supported size when one lies within a millimetre of the requested size in each dimension, so a
 * printer that rounds differently still finds its media. Without known capabilities the requested
 * size is sent.
 */
public record MediaColAttribute(MediaSize mediaSize, Margins margins, PrinterCapabilities capabilities)
        implements ModelAttribute<MediaCol> {
    private static final MediaSize.Scale SCALE = MediaSize.Scale.CENTI_MILLI_METRES;
    private static final int TOLERANCE = 100;

    @Override
    public Attribute<MediaCol> getAttribute() {
        MediaSize size = matchingSupportedSize();
        int margin = margins.toMillimetres() * 100;
        var mediaCol = new MediaCol();
        mediaCol.setMediaSize(new MediaCol.MediaSize(size.getWidth(SCALE), size.getHeight(SCALE)));
        mediaCol.setMediaTopMargin(margin);
        mediaCol.setMediaBottomMargin(margin);
        mediaCol.setMediaLeftMargin(margin);
        mediaCol.setMediaRightMargin(margin);
        return Types.mediaCol.of(mediaCol);
    }

    private MediaSize matchingSupportedSize() {
        if (capabilities == null) {
            return mediaSize;
        }
        return capabilities.mediaSizesSupported().stream()
                .filter(s -> widthDifference(s) <= TOLERANCE && heightDifference(s) <= TOLERANCE)
                .min(Comparator.comparingInt(s -> widthDifference(s) + heightDifference(s)))
                .orElse(mediaSize);
    }

    private int widthDifference(MediaSize supported) {
        return Math.abs(supported.getWidth(SCALE) - mediaSize.getWidth(SCALE));
    }

    private int heightDifference(MediaSize supported) {
        return Math.abs(supported.getHeight(SCALE) - mediaSize.getHeight(SCALE));
    }
}
