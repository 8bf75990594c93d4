package com.velvenia.print.repositories;

import com.google.inject.Singleton;
import com.velvenia.print.sources.FileSource;

import okio.ByteString;

/**
 * Reads the whole file of a source.
 */
@Singleton
public class FileRepository {
    public ByteString get(FileSource source) {
        return source.fetchFile();
    }
}
