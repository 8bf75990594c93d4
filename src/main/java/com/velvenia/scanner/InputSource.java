package com.velvenia.scanner;

/**
 * Where the originals lie: the glass or one of the feeder modes.
 */
public enum InputSource {
    FLATBED,
    FEEDER,
    FEEDER_DUPLEX,
    SINGLE_FEEDER,
    SINGLE_FEEDER_DUPLEX
}
