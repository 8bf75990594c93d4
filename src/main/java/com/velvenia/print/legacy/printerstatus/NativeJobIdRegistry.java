/*
 * Keeps a cache from job names, fed by the spooler's name-change stream, to native numeric job
 * ids, so that a PrintJob can be resolved to the id the spooler uses.
 */
package com.velvenia.print.legacy.printerstatus;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.winspool.api.JobUpdate;
import com.velvenia.print.winspool.api.WinspoolAPI;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class NativeJobIdRegistry {
    public NativeJobIdRegistry(WinspoolAPI winspoolAPI) {
        // The ids field is already built here because field initializers run before the
        // constructor body; updates sent before this subscription are never seen.
        winspoolAPI.subscribeToNameChanges().subscribe(this::setId);
    }

    private void setId(JobUpdate<@NotNull String> nameUpdate) {
        ids.put(nameUpdate.getValue(), nameUpdate.getId());
    }

    /**
     * The PrintJob's jobId is the cache key; the result is empty when no name update carried it or
     * its entry has expired.
     */
    public Optional<Integer> getJobId(PrintJob printJob) {
        return Optional.ofNullable(ids.getIfPresent(printJob.jobId()));
    }

    /**
     * Entries expire one day after their last read or write, and a later update for the same name
     * replaces the id.
     */
    private final Cache<@NotNull String, Integer> ids = Caffeine.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();
}
