package com.velvenia.print.exceptions;

/**
 * The printer was reached but refused or failed the operation.
 */
public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }
}
