package com.velvenia.scan;

/**
 * State of one scan job (one SCAN.NEXT.PAGES) of a scan, as the cloud records it.
 */
public enum ScanJobState {
    IN_PROGRESS,
    DONE,
    ERROR
}
