package com.velvenia.scan.exceptions;

import java.io.IOException;

/**
 * An upload that failed: either the server answered with an unsuccessful status, or I/O failed.
 */
public class UploadException extends RuntimeException {
    public UploadException(int code, String message, String body) {
        super("Upload failed with HTTP " + code + " " + message + ": " + body);
    }

    public UploadException(IOException cause) {
        super(cause);
    }
}
