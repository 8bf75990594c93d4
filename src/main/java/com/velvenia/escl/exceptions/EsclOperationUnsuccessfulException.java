package com.velvenia.escl.exceptions;

/**
 * The scanner answered a request with a status other than 2xx.
 */
public class EsclOperationUnsuccessfulException extends EsclException {
    private final int responseCode;

    public EsclOperationUnsuccessfulException(String method, String url, int responseCode) {
        super(method + " " + url + " failed with code " + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
