package com.velvenia.scan.pages;

import okio.Buffer;
import okio.ByteString;

/**
 * One scanned page as JPEG bytes.
 */
public record ScannedPage(ByteString jpeg) {

    public static ScannedPage from(ByteString jpeg) {
        return new ScannedPage(jpeg);
    }

    /**
     * A new buffer holding a copy of the page each call.
     */
    public Buffer toBuffer() {
        return new Buffer().write(jpeg);
    }
}
