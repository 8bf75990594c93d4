package com.velvenia.scan.repositories;

import com.velvenia.scan.ScanJobState;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * What the cloud has recorded for a scan so far: the number of pages and the state of its last
 * scan job, absent before the first job.
 */
public class ScanState {
    private final int pages;
    private final @Nullable ScanJobState lastScanJobState;

    public ScanState(int pages, @Nullable ScanJobState lastScanJobState) {
        this.pages = pages;
        this.lastScanJobState = lastScanJobState;
    }

    public int getPages() {
        return pages;
    }

    public Optional<ScanJobState> getLastScanJobState() {
        return Optional.ofNullable(lastScanJobState);
    }
}
