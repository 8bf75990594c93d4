/*
 * Unchecked exception for flattening failures, built from a message or a wrapped cause.
 */
package com.velvenia.print.exception;

public class FileFlattenerException extends RuntimeException {
    public FileFlattenerException(String message) {
        super(message);
    }

    public FileFlattenerException(Throwable cause) {
        super(cause);
    }
}
