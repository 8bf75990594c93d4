package com.velvenia.print.models;

/**
 * Severity of a printer-state-reason: the IPP suffixes -report, -warning and -error.
 */
public enum Severity {
    INFO,
    WARNING,
    ERROR
}
