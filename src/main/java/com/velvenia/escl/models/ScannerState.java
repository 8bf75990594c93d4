package com.velvenia.escl.models;

/**
 * pwg:State of a scanner; the constants are spelled as the XML text, which is read with valueOf.
 */
public enum ScannerState {
    Idle,
    Processing,
    Testing,
    Stopped,
    Down
}
