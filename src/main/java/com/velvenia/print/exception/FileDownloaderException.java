/*
 * A RuntimeException built from either a plain message or a wrapped cause, so callers need not
 * declare it.
 */
package com.velvenia.print.exception;

/**
 * Unchecked; DocumentStateReason maps it to DOWNLOAD_ERROR.
 */
public class FileDownloaderException extends RuntimeException {
    public FileDownloaderException(String message) {
        super(message);
    }

    public FileDownloaderException(Throwable cause) {
        super(cause);
    }
}
