package com.velvenia.escl.models;

import java.util.Arrays;

/**
 * pwg:JobState of a scan job, spelled as the XML text. Text not listed here reads as Unknown.
 */
public enum JobState {
    Pending,
    Processing,
    Completed,
    Canceled,
    Aborted,
    Unknown;

    public static JobState fromString(String text) {
        return Arrays.stream(values()).filter(v -> v.name().equals(text)).findAny().orElse(Unknown);
    }
}
