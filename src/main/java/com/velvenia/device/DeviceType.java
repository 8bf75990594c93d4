/*
 * Lists the supported device kinds and turns a name into one of them, ignoring case.
 */
package com.velvenia.device;

import com.velvenia.probe.UnknownTypeException;

import java.util.Arrays;

import org.jspecify.annotations.NonNull;

public enum DeviceType {
    PRINTER,
    SCANNER;

    /**
     * Matching uses equalsIgnoreCase, so "Scanner" gives SCANNER. A null or unknown name matches
     * no constant and throws UnknownTypeException.
     */
    public static @NonNull DeviceType fromString(String s) throws UnknownTypeException {
        return Arrays.stream(DeviceType.values())
                .filter(t -> t.name().equalsIgnoreCase(s))
                .findAny()
                .orElseThrow(() -> new UnknownTypeException(String.format("Unsupported device type '%s'", s)));
    }
}
