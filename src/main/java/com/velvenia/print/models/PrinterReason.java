package com.velvenia.print.models;

/**
 * IPP printer-state-reasons keywords (without severity suffix), upper-case with '_' for '-';
 * OTHER for any other keyword.
 */
public enum PrinterReason {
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
    OFFLINE
}
