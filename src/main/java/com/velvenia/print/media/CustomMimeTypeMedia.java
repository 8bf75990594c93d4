/*
 * Wraps another MediaWithData and forwards data, contents, size and close to it, changing only the
 * reported MIME type. Closing the wrapper closes the wrapped media, so a wrapped TempFileMedia has
 * its file deleted.
 */
package com.velvenia.print.media;

import com.velvenia.print.models.MimeType;

import java.io.IOException;
import java.io.InputStream;

import okio.ByteString;

/**
 * The data of another media declared as a different format.
 */
public record CustomMimeTypeMedia(MimeType mimeType, MediaWithData media) implements MediaWithData {

    @Override
    public ByteString getData() throws IOException {
        return media.getData();
    }

    @Override
    public InputStream getContents() throws IOException {
        return media.getContents();
    }

    @Override
    public long getSize() {
        return media.getSize();
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }

    @Override
    public void close() throws IOException {
        media.close();
    }
}
