/*
 * Builds a scanned-pages file source from scan id, paper format and pages.
 */
package com.velvenia.print.sources;

import com.velvenia.print.Pages;
import com.velvenia.print.PaperFormat;

import java.util.UUID;

public interface ScannedPagesFileSourceFactory {
    ScannedPagesFileSourceImpl create(UUID scanId, PaperFormat paperFormat, Pages pages);
}
