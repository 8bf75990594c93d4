/*
 * Optional per-document settings. A null copies value makes Document.getCopies fall back to the
 * ticket's count.
 */
package com.velvenia.print;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record DocumentSettings(
        @Nullable Boolean extendedCompatibility,
        @Nullable Integer copies,
        @Nullable List<PageRange> pageRanges
) {}
