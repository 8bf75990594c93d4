package com.velvenia.scan.model;

import com.velvenia.model.LogContextAttribtute;

import java.util.UUID;

/**
 * One SCAN.NEXT.PAGES command: the scan to continue and the external lock it runs under.
 */
public class ScanNextPagesJob {
    @LogContextAttribtute("scanId")
    public final UUID scanId;
    public final UUID lockId;

    public ScanNextPagesJob(UUID scanId, UUID lockId) {
        this.scanId = scanId;
        this.lockId = lockId;
    }
}
