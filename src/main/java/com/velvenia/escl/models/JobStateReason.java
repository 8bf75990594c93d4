package com.velvenia.escl.models;

import java.util.Arrays;

/**
 * pwg:JobStateReason of a scan job, spelled as the XML text. Text not listed here reads as Unknown.
 */
public enum JobStateReason {
    JobScanning,
    JobScanningAndTransferring,
    JobTransferring,
    JobCompletedSuccessfully,
    JobCanceledByUser,
    AbortedBySystem,
    ResourcesAreNotReady,
    Unknown;

    public static JobStateReason fromString(String text) {
        return Arrays.stream(values()).filter(v -> v.name().equals(text)).findAny().orElse(Unknown);
    }
}
