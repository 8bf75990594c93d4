package com.velvenia.print.model;

import java.net.URI;

/**
 * A request to read one printer's state and publish it.
 */
public class TrackPrinter {
    public final URI printerUri;

    public TrackPrinter(URI printerUri) {
        this.printerUri = printerUri;
    }
}
