/*
 * Pairs a printer's overall status with its reasons; the one-argument constructor supplies an
 * empty reason list.
 */
package com.velvenia.print.models;

import java.util.List;

/**
 * State of a printer with its printer-state-reasons.
 */
public record PrinterStatus(Status status, List<Reason> reasons) {

    public PrinterStatus(Status status) {
        this(status, List.of());
    }

    public enum Status {
        AVAILABLE,
        OCCUPIED,
        UNKNOWN,
        ERROR,
        OFFLINE
    }
}
