package com.velvenia.print.ipp.transport.exceptions;

/**
 * The printer could not be reached or the connection broke.
 */
public class IppClientConnectionException extends RuntimeException {
    public IppClientConnectionException(Throwable cause) {
        super(cause);
    }
}
