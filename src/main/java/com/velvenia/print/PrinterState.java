package com.velvenia.print;

/**
 * State of a printer as reported to the cloud in UPDATE.DEVICE.STATUS.
 */
public enum PrinterState {
    ONLINE,
    ERROR,
    UNREACHABLE
}
