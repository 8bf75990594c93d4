/*
 * Unchecked exception that only wraps another throwable as its cause.
 */
package com.velvenia.scan.exceptions;

public class ScanException extends RuntimeException {
    public ScanException(Throwable cause) {
        super(cause);
    }
}
