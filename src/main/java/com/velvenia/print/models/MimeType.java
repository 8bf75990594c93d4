package com.velvenia.print.models;

/**
 * Document formats a printer is sent; toString gives the MIME type string.
 */
public enum MimeType {
    PDF("application/pdf"),
    POSTSCRIPT("application/postscript");

    private final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return mimeType;
    }
}
