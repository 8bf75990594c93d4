/*
 * Wraps an in-memory byte string as printable media whose size is its byte count and whose type is
 * always reported as PDF.
 */
package com.velvenia.print.media;

import com.velvenia.print.models.MimeType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import okio.ByteString;

public record ByteStringMedia(ByteString data) implements MediaWithData {

    @Override
    public ByteString getData() {
        return data;
    }

    @Override
    public long getSize() {
        return data.size();
    }

    @Override
    public InputStream getContents() {
        // Each call returns a fresh stream over a copy of the bytes, so several readers never
        // share a read position.
        return new ByteArrayInputStream(data.toByteArray());
    }

    @Override
    public MimeType getMimeType() {
        // Fixed to PDF whatever the bytes actually contain.
        return MimeType.PDF;
    }
}
