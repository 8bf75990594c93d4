/*
 * Maps Envisionware JQE values onto the generic print model. A page size given as width and height
 * in the DECI_MILLI_METRES scale becomes a PaperFormat by matching against every known format
 * within a tolerance, and the JQE colour and duplex enums become their model counterparts. For
 * size matching, both sides are converted to microns and the shorter side is put first, then
 * PaperFormat.values() is scanned in declaration order.
 */
package com.velvenia.print.envisionwarejqe;

import com.velvenia.envisionwarejqe.ColorMode;
import com.velvenia.envisionwarejqe.DuplexMode;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.MediaSize;

import java.util.Optional;

public final class Converter {
  /**
   * Allowed difference per side in microns, inclusive at both ends; 1000 microns is one
   * millimetre.
   */
  public static final int MAX_MICRONS_DIFF = 1000;
  private Converter() {}

  public static Optional<PaperFormat> convertToPaperFormat(int widthInDeciMilliMetres, int heightInDeciMilliMetres) {
    MediaSize mediaSize = MediaSize.from(MediaSize.Scale.DECI_MILLI_METRES)
        .width(widthInDeciMilliMetres).height(heightInDeciMilliMetres).build();
    return convertToPaperFormat(mediaSize);
  }

  public static Optional<PaperFormat> convertToPaperFormat(MediaSize mediaSize) {
    int widthInMicrons = mediaSize.getWidth(MediaSize.Scale.MICRONS);
    int heightInMicrons = mediaSize.getHeight(MediaSize.Scale.MICRONS);
    // Putting the shorter side first makes a landscape input like 297000 x 210000 compare the same
    // as 210000 x 297000.
    if (widthInMicrons > heightInMicrons) {
      int swap = widthInMicrons;
      widthInMicrons = heightInMicrons;
      heightInMicrons = swap;
    }

    // The first format that fits wins, so when two formats lie within the tolerance of each other
    // the one declared earlier is returned.
    for (PaperFormat paperFormat : PaperFormat.values()) {
      MediaSize paperFormatMediaSize = paperFormat.toIppMediaSize();
      if (isWithinMargin(paperFormatMediaSize.getWidth(MediaSize.Scale.MICRONS), widthInMicrons, MAX_MICRONS_DIFF)
          && isWithinMargin(paperFormatMediaSize.getHeight(MediaSize.Scale.MICRONS), heightInMicrons, MAX_MICRONS_DIFF)) {
        return Optional.of(paperFormat);
      }
    }

    return Optional.empty();
  }

  private static boolean isWithinMargin(int value, int expected, int margin) {
    // Example: with expected 210000 and margin 1000, value 209000 passes and 208999 fails.
    return value >= expected - margin && value <= expected + margin;
  }

  public static Color convertToColor(ColorMode colorMode) {
    // The switch has no default and covers both constants, so a null mode throws
    // NullPointerException.
    return switch (colorMode) {
      case Color -> Color.STANDARD_COLOR;
      case BlackAndWhite -> Color.STANDARD_MONOCHROME;
    };
  }

  public static Duplex convertToDuplex(DuplexMode duplexMode) {
    // Covers all three constants with no default, so a null mode throws NullPointerException.
    return switch (duplexMode) {
      case None -> Duplex.DUPLEX_NONE;
      case LongEdge -> Duplex.DUPLEX_LONG_EDGE;
      case ShortEdge -> Duplex.DUPLEX_SHORT_EDGE;
    };
  }
}
