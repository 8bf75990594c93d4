package com.velvenia.scanner;

/**
 * What a scanner reports about itself.
 */
@FunctionalInterface
public interface ScannerCapabilities {
    String makeAndModel();
}
