package com.velvenia.probe;

/**
 * A probe asked for a device type this connector does not know.
 */
public class UnknownTypeException extends Exception {
    public UnknownTypeException(String message) {
        super(message);
    }
}
