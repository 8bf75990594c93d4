package com.velvenia.print.exception;

/**
 * The document could not be printed before it expired.
 */
public class DocumentExpiredException extends Exception {
    public DocumentExpiredException(String message) {
        super(message);
    }
}
