package com.velvenia.print.media;

import com.velvenia.print.models.Media;

import java.io.IOException;

import okio.ByteString;

/**
 * Media whose whole data can be read at once; closing releases what it holds (nothing by default).
 */
public interface MediaWithData extends Media, AutoCloseable {
    ByteString getData() throws IOException;

    @Override
    default void close() throws IOException {
    }
}
