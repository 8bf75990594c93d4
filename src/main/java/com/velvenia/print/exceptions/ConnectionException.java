package com.velvenia.print.exceptions;

/**
 * The printer could not be reached.
 */
public class ConnectionException extends Exception {
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
