package com.velvenia.print.exception;

/**
 * Unchecked; a document body from the cloud could not be read.
 */
public class DocumentParseException extends RuntimeException {
    public DocumentParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
