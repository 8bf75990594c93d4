package com.velvenia.print.ipp.transport.exceptions;

/**
 * The thread was interrupted while waiting for the printer.
 */
public class IppOperationInterruptedException extends RuntimeException {
    public IppOperationInterruptedException(Throwable cause) {
        super(cause);
    }
}
