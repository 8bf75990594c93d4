package com.velvenia.scanner;

/**
 * Format of the images a scanner delivers.
 */
public enum FileFormat {
    JPEG
}
