/*
 * Defines the operations every printer backend supplies: submitting jobs, reading capabilities,
 * printer status and paper formats, and querying or cancelling a submitted job. Every method
 * declares OperationFailedException and ConnectionException, and getCapabilities also declares
 * CapabilityException.
 */
package com.velvenia.print.models;

import com.velvenia.print.PaperFormat;
import com.velvenia.print.exceptions.CapabilityException;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

public interface Printer {
    /**
     * Takes the capabilities from the caller, typically from getCapabilities(), and returns the
     * PrintJob handle used by the job status and cancel methods.
     */
    PrintJob submitJob(PrintJobRequest request, PrinterCapabilities capabilities) throws OperationFailedException, ConnectionException;
    PrinterCapabilities getCapabilities() throws OperationFailedException, ConnectionException, CapabilityException;
    PrinterStatus getStatus() throws OperationFailedException, ConnectionException;
    PrintJobStatus getJobStatus(PrintJob printJob) throws OperationFailedException, ConnectionException;
    void cancelJob(PrintJob printJob) throws OperationFailedException, ConnectionException;
    /**
     * Stream form of getJobStatus, emitting statuses for the job over time rather than a single
     * snapshot.
     */
    Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob) throws OperationFailedException, ConnectionException;
    List<PaperFormat> getAvailablePaperFormats() throws OperationFailedException, ConnectionException;
}
