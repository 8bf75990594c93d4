package com.velvenia.print.sources;

/**
 * A PDF made from the pages of a scan.
 */
public interface ScannedPagesFileSource extends FileSource {
}
