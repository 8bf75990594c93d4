/*
 * Tracks the latest status of each native spooler job, fed by the status-change stream, and
 * answers status queries for a PrintJob in two lookups. The first lookup maps the job to its
 * native id through NativeJobIdRegistry, and the second maps that id to a cached status.
 */
package com.velvenia.print.legacy.printerstatus;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.winspool.api.JobUpdate;
import com.velvenia.print.winspool.api.WinspoolAPI;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class StatusRegistry {
    public StatusRegistry(WinspoolAPI winspoolAPI, NativeJobIdRegistry jobIdRegistry) {
        this.jobIdRegistry = jobIdRegistry;
        // jobIdRegistry is assigned before subscribing, so a status callback never finds it null.
        winspoolAPI.subscribeToStatusChanges().subscribe(this::setStatus);
    }

    private void setStatus(JobUpdate<PrintJobStatus> statusUpdate) {
        statuses.put(statusUpdate.getId(), statusUpdate.getValue());
    }

    public Optional<PrintJobStatus> getStatus(PrintJob printJob) {
        // The result is empty if the job has no known native id, or if no status is cached for
        // that id, because Optional.map turns the null from getIfPresent into empty.
        return jobIdRegistry.getJobId(printJob).map(statuses::getIfPresent);
    }

    private final NativeJobIdRegistry jobIdRegistry;
    /**
     * Keyed by native job id; each new status for an id overwrites the previous one, and entries
     * expire a day after their last access.
     */
    private final Cache<@NotNull Integer, PrintJobStatus> statuses = Caffeine.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();
}
