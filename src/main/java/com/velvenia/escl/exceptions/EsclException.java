package com.velvenia.escl.exceptions;

import com.velvenia.scanner.ScannerException;

/**
 * An eSCL scanner failed; a {@link ScannerException}, so scan handling treats it like any other
 * scanner failure.
 */
public class EsclException extends ScannerException {
    public EsclException(String message) {
        super(message);
    }

    public EsclException(Throwable cause) {
        super(cause);
    }
}
