package com.velvenia.print.postprocessing.model;

import java.util.List;

import okio.ByteString;

/**
 * A PDF split into parts that are printed one after another.
 */
public record SplitFile(List<Part> parts, boolean shouldScale) {

    /**
     * One part's PDF bytes and its page count.
     */
    public record Part(ByteString contents, int pages) {
    }
}
