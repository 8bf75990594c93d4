package com.velvenia.print;

/**
 * One reason of a printer's state with its severity, as reported to the cloud.
 */
public class StateReason {
    public final Reason reason;
    public final SeverityReason severity;

    public StateReason(Reason reason, SeverityReason severity) {
        this.reason = reason;
        this.severity = severity;
    }
}
