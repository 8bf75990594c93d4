package com.velvenia.escl.exceptions;

/**
 * The scanner's XML could not be read.
 */
public class EsclParsingException extends EsclException {
    public EsclParsingException(Throwable cause) {
        super(cause);
    }
}
