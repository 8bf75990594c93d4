package com.velvenia.scanner;

/**
 * A job created on a scanner, known by the id the scanner gave it.
 */
@FunctionalInterface
public interface ScanJob {
    String id();
}
