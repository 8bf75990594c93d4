package com.velvenia.escl.exceptions;

import java.io.IOException;

/**
 * The scanner could not be reached or the connection broke.
 */
public class EsclConnectionFailedException extends EsclException {
    public EsclConnectionFailedException(IOException cause) {
        super(cause);
    }
}
