package com.velvenia.scanner;

/**
 * A scanner could not be reached, refused an operation or answered something unexpected.
 */
public class ScannerException extends RuntimeException {
    public ScannerException(String message) {
        super(message);
    }

    public ScannerException(Throwable cause) {
        super(cause);
    }
}
