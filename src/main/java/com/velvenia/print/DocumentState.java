package com.velvenia.print;

/**
 * State of a document as reported to the cloud in CHANGE.DOCUMENT.STATE.
 */
public enum DocumentState {
    QUEUED,
    IN_PROGRESS,
    DONE,
    ABORTED,
    ERROR
}
