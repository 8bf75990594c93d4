package com.velvenia.print.postprocessing;

import java.util.UUID;

import lombok.Builder;

/**
 * How a document is prepared for printing: margin in points, and pages per part (0 turns
 * splitting off; callers may change it after building).
 */
@Builder
public class PrintOptions {
    public final UUID documentId;
    public final double margin;
    public int pagesPerPart;
    public final boolean shouldScale;
}
