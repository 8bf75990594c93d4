/*
 * Serves a document from a file on disk; every read reopens the path, so each getContents call
 * starts a fresh stream and getData reads the whole file. After close deletes the file, reads fail
 * with an IOException.
 */
package com.velvenia.print.media;

import com.velvenia.print.models.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import okio.ByteString;

/**
 * Media held in a temporary file, which close deletes.
 */
public record TempFileMedia(Path path, MimeType mimeType) implements MediaWithData {

    @Override
    public ByteString getData() throws IOException {
        return ByteString.of(Files.readAllBytes(path));
    }

    @Override
    public InputStream getContents() throws IOException {
        return Files.newInputStream(path);
    }

    @Override
    public long getSize() {
        try {
            return Files.size(path);
        } catch (IOException e) {
            // getSize declares no checked exception, so the failure is wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }

    @Override
    public void close() throws IOException {
        // deleteIfExists lets close run twice without throwing.
        Files.deleteIfExists(path);
    }
}
