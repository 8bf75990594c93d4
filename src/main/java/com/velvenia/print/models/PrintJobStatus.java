package com.velvenia.print.models;

import java.util.List;

/**
 * State of a print job with the printer's job-state-reasons keywords.
 */
public record PrintJobStatus(Status status, List<String> reasons) {

    public PrintJobStatus(Status status) {
        this(status, List.of());
    }

    public enum Status {
        QUEUED,
        IN_PROGRESS,
        DONE,
        CANCELED,
        ERROR;

        /**
         * A terminal job never changes state again.
         */
        public boolean isTerminal() {
            return this == DONE || this == CANCELED || this == ERROR;
        }
    }
}
