/*
 * Builds a Get-Job-Attributes request for one job, asking only for its state and state reasons,
 * and turns the reply into a PrintJobStatus.
 */
package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.JobState;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobStatus;

import java.util.List;
import java.util.function.Function;

/**
 * Reads a job's job-state and job-state-reasons: pending and held jobs are QUEUED, processing and
 * stopped ones IN_PROGRESS, completed DONE, canceled CANCELED and aborted ERROR.
 */
public class PrintJobStatusRequest extends OperationRequest<PrintJobStatus> {

    public PrintJobStatusRequest(PrintJob printJob) {
        // The job id is held as a string and parsed here, so a non-numeric id throws
        // NumberFormatException as soon as the request is built.
        addAttributes(Tag.operationAttributes,
                Types.jobId.of(Integer.parseInt(printJob.jobId())),
                Types.requestedAttributes.of(Types.jobState.getName(), Types.jobStateReasons.getName()));
    }

    @Override
    public Operation getOperation() {
        return Operation.getJobAttributes;
    }

    @Override
    public Function<Response, PrintJobStatus> getResponseConverter() {
        // A reply without job-state throws NoSuchElementException from orElseThrow. The reasons
        // are copied into an unmodifiable list, which rejects null elements.
        return response -> new PrintJobStatus(
                toStatus(response.getValue(Tag.jobAttributes, Types.jobState).orElseThrow()),
                List.copyOf(response.getValues(Tag.jobAttributes, Types.jobStateReasons)));
    }

    /**
     * Any state not matched here, including one this code does not know, falls through to ERROR.
     */
    private static PrintJobStatus.Status toStatus(JobState state) {
        if (JobState.pending.equals(state) || JobState.pendingHeld.equals(state)) {
            return PrintJobStatus.Status.QUEUED;
        } else if (JobState.processing.equals(state) || JobState.processingStopped.equals(state)) {
            return PrintJobStatus.Status.IN_PROGRESS;
        } else if (JobState.completed.equals(state)) {
            return PrintJobStatus.Status.DONE;
        } else if (JobState.canceled.equals(state)) {
            return PrintJobStatus.Status.CANCELED;
        }
        return PrintJobStatus.Status.ERROR;
    }
}
