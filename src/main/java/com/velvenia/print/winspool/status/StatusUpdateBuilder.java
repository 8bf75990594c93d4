/*
 * Turns a job status notification into a StatusUpdate by mapping the job status bit flags onto
 * PrintJobStatus states. The first data word of the notification is decoded into a set of
 * JobStatus flags, which are then checked in a fixed priority order.
 */
package com.velvenia.print.winspool.status;

import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.winspool.UpdateBuilder;
import com.velvenia.print.winspool.job.update.StatusUpdate;
import com.sun.jna.platform.win32.Winspool;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

public class StatusUpdateBuilder implements UpdateBuilder<StatusUpdate> {

    @Override
    public Optional<StatusUpdate> build(Winspool.PRINTER_NOTIFY_INFO_DATA update) {
        // Only the first data word is used as the status flags.
        int rawStatus = update.NotifyData.adwData[0];
        var status = convertStatus(rawStatus);

        return Optional.of(new StatusUpdate(update.Id,
                new PrintJobStatus(status)));
    }

    /**
     * Checks run in priority order. A job flagged both PRINTED and DELETED maps to DONE, and one
     * flagged DELETED and PRINTING maps to ERROR. A status with none of the four checked flags
     * maps to QUEUED.
     */
    private PrintJobStatus.Status convertStatus(int rawStatus) {
        StatusQuery status = new StatusQuery(rawStatus);

        if (status.is(JobStatus.PRINTED)) {
            return PrintJobStatus.Status.DONE;
        }

        if (status.is(JobStatus.DELETED)) {
            return PrintJobStatus.Status.ERROR;
        }

        if (status.isOneOf(JobStatus.PRINTING, JobStatus.SPOOLING)) {
            return PrintJobStatus.Status.IN_PROGRESS;
        }

        return PrintJobStatus.Status.QUEUED;
    }

    /**
     * Decodes the flag word once into a set so that several flags can be tested by membership.
     * isOneOf is true when any of the given statuses is present.
     */
    private static class StatusQuery {
        private final Set<JobStatus> jobStatuses;

        public StatusQuery(int statusFlags) {
            jobStatuses = JobStatus.getStatuses(statusFlags);
        }

        public boolean is(JobStatus jobStatus) {
            return jobStatuses.contains(jobStatus);
        }

        public boolean isOneOf(Collection<JobStatus> jobStatuses) {
            return jobStatuses.stream().anyMatch(this.jobStatuses::contains);
        }

        public boolean isOneOf(JobStatus... jobStatuses) {
            return isOneOf(Arrays.asList(jobStatuses));
        }
    }
}
