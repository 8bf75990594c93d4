package com.velvenia.print.exception;

/**
 * A value with no counterpart in the target type.
 */
public class ConversionException extends RuntimeException {
    public ConversionException(String message) {
        super(message);
    }
}
