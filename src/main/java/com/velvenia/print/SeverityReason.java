package com.velvenia.print;

/**
 * Severity of a printer state reason as reported to the cloud.
 */
public enum SeverityReason {
    INFO,
    WARNING,
    ERROR
}
