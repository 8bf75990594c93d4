package com.velvenia.print.ipp.transport.exceptions;

/**
 * The printer was reached but the IPP operation failed.
 */
public class IppOperationException extends RuntimeException {
    public IppOperationException(String message) {
        super(message);
    }

    public IppOperationException(Throwable cause) {
        super(cause);
    }
}
