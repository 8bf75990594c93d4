package com.velvenia.scan;

/**
 * Outcome of publishing one scanned page.
 */
public enum ScanPageState {
    DONE,
    ERROR
}
