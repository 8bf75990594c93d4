package com.velvenia.print.models;

/**
 * Colour mode of a print job; the names are the cloud's colour types.
 */
public enum Color {
    STANDARD_COLOR,
    STANDARD_MONOCHROME
}
