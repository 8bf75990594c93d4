package com.velvenia.print;

/**
 * Each format has two size pairs in microns: Velvenia sizes matched against tickets, IPP sizes
 * against printer media.
 */
record PaperFormatInfo(
        int velveniaWidthMicrons,
        int velveniaHeightMicrons,
        int ippWidthMicrons,
        int ippHeightMicrons
) {}
