package com.velvenia.escl.models;

import java.util.Arrays;

/**
 * pwg:StateReasons of a scanner, spelled as the XML text. Text not listed here reads as Unknown.
 */
public enum ScannerStateReason {
    AttentionRequired,
    Calibrating,
    CoverOpen,
    InputTrayEmpty,
    InternalStorageFull,
    LampError,
    LampWarming,
    MediaJam,
    MultipleFeedError,
    Unknown;

    public static ScannerStateReason fromString(String text) {
        return Arrays.stream(values()).filter(v -> v.name().equals(text)).findAny().orElse(Unknown);
    }
}
