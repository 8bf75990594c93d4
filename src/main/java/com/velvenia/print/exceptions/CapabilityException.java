package com.velvenia.print.exceptions;

/**
 * The printer answered, but its capabilities could not be read.
 */
public class CapabilityException extends Exception {
    public CapabilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
