package com.velvenia.escl.models;

import java.util.Arrays;

/**
 * scan:AdfState of the feeder, spelled as the XML text. Text not listed here reads as Unknown.
 */
public enum AdfState {
    ScannerAdfLoaded,
    ScannerAdfEmpty,
    ScannerAdfProcessing,
    ScannerAdfJam,
    ScannerAdfDoorOpen,
    ScannerAdfMispick,
    ScannerAdfMultipickDetected,
    ScannerAdfDuplexPageTooShort,
    ScannerAdfDuplexPageTooLong,
    ScannerAdfInputTrayFailed,
    ScannerAdfInputTrayOverloaded,
    Unknown;

    public static AdfState fromString(String text) {
        return Arrays.stream(values()).filter(v -> v.name().equals(text)).findAny().orElse(Unknown);
    }
}
