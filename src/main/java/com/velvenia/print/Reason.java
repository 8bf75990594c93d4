package com.velvenia.print;

import com.velvenia.print.models.PrinterReason;

/**
 * Printer state reasons as reported to the cloud: each PrinterReason under the same name, plus
 * UNKNOWN_ERROR for failures that have no printer reason.
 */
public enum Reason {
    OTHER,
    MEDIA_NEEDED,
    MEDIA_JAM,
    MEDIA_EMPTY,
    MEDIA_LOW,
    MOVING_TO_PAUSED,
    PAUSED,
    SHUTDOWN,
    CONNECTING_TO_DEVICE,
    TIMED_OUT,
    STOPPING,
    STOPPED_PARTLY,
    TONER_LOW,
    TONER_EMPTY,
    SPOOL_AREA_FULL,
    COVER_OPEN,
    INTERLOCK_OPEN,
    DOOR_OPEN,
    INPUT_TRAY_MISSING,
    OUTPUT_TRAY_MISSING,
    OUTPUT_AREA_ALMOST_FULL,
    OUTPUT_AREA_FULL,
    MARKER_SUPPLY_LOW,
    MARKER_SUPPLY_EMPTY,
    MARKER_WASTE_ALMOST_FULL,
    MARKER_WASTE_FULL,
    OFFLINE,
    UNKNOWN_ERROR;

    public static Reason fromPrinterReason(PrinterReason reason) {
        return valueOf(reason.name());
    }
}
