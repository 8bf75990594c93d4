package com.velvenia.print.models;

import java.io.IOException;
import java.io.InputStream;

/**
 * The document data of a print job with its format.
 */
public interface Media {
    /**
     * A fresh stream from the start of the data on every call.
     */
    InputStream getContents() throws IOException;

    long getSize();

    MimeType getMimeType();
}
