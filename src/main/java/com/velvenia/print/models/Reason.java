package com.velvenia.print.models;

/**
 * One printer-state-reason with its severity.
 */
public record Reason(PrinterReason reason, Severity severity) {
}
