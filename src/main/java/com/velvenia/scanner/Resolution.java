package com.velvenia.scanner;

/**
 * Scan resolution in dots per inch.
 */
public record Resolution(int xResolution, int yResolution) {
    public static Resolution of(int dpi) {
        return new Resolution(dpi, dpi);
    }
}
