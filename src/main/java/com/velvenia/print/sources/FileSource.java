package com.velvenia.print.sources;

import okio.ByteString;

/**
 * Where a document's PDF comes from.
 */
public interface FileSource {
    ByteString fetchFile();
}
