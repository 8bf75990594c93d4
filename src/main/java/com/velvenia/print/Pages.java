package com.velvenia.print;

import java.util.List;

/**
 * The pages of a document to print, as page ranges in order.
 */
public final class Pages {
    private final List<PageRange> ranges;

    public Pages(List<PageRange> ranges) {
        this.ranges = List.copyOf(ranges);
    }

    public List<PageRange> asRanges() {
        return ranges;
    }
}
