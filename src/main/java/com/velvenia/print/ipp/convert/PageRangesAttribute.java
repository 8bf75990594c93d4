/*
 * Builds a single page-ranges value that spans the whole document.
 */
package com.velvenia.print.ipp.convert;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.model.Types;

import kotlin.ranges.IntRange;

/**
 * page-ranges covering the whole document, 1 to totalPages.
 */
public record PageRangesAttribute(int totalPages) implements ModelAttribute<IntRange> {
    @Override
    public Attribute<IntRange> getAttribute() {
        // Both ends are inclusive, so totalPages 5 gives 1-5. A totalPages of 0 gives the range
        // 1..0, which Kotlin treats as empty.
        return Types.pageRanges.of(new IntRange(1, totalPages));
    }
}
