/*
 * Adapts one Windows spooler printer, named in a URI, to the Printer interface. The constructor
 * decodes the printer name and builds a javax.print based PrintingService for submission. It also
 * opens one WinspoolAPI handle, which the job-id registry, status registry, capability service and
 * printer-status service all share. The status registry also reads native ids through the same
 * NativeJobIdRegistry that cancelJob uses. Job status lookups fall back to QUEUED while the
 * registry has no entry for a job.
 */
package com.velvenia.print.legacy;

import com.velvenia.print.PaperFormat;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.legacy.capability.CapabilityService;
import com.velvenia.print.legacy.exceptions.LegacyClientException;
import com.velvenia.print.legacy.print.PrintingService;
import com.velvenia.print.legacy.printerstatus.NativeJobIdRegistry;
import com.velvenia.print.legacy.printerstatus.PrinterStatusService;
import com.velvenia.print.legacy.printerstatus.StatusRegistry;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobRequest;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.models.PrinterStatus;
import com.velvenia.print.winspool.api.WinspoolAPI;
import com.sun.jna.platform.win32.Win32Exception;

import io.reactivex.rxjava3.core.Flowable;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/* package */ final class LegacyPrinter implements Printer {
    /**
     * A job the registry cannot yet resolve is reported as QUEUED rather than failed, both for
     * one-off queries and for the first minute of polling.
     */
    private static final PrintJobStatus UNKNOWN_STATUS = new PrintJobStatus(PrintJobStatus.Status.QUEUED);

    private final PrintingService printService;
    private final StatusRegistry statusRegistry;
    private final CapabilityService capabilityService;
    private final PrinterStatusService printerStatusService;
    private final WinspoolAPI winspoolAPI;
    private final NativeJobIdRegistry nativeJobIdRegistry;

    /* package */ LegacyPrinter(URI printerUri) throws LegacyClientException {
        var printerName = getPrinterName(printerUri);
        this.printService = new PrintingService(printerName);
        // The handle must exist before the next four lines, which all take it, and the id registry
        // must exist before the status registry that wraps it.
        this.winspoolAPI = getWinspoolAPI(printerName);
        this.nativeJobIdRegistry = new NativeJobIdRegistry(winspoolAPI);
        this.statusRegistry = new StatusRegistry(winspoolAPI, nativeJobIdRegistry);
        this.capabilityService = new CapabilityService(winspoolAPI);
        this.printerStatusService = new PrinterStatusService(winspoolAPI);
    }

    private String getPrinterName(URI printerUri) {
        var afterProtocol = printerUri.toString().split("://", 2)[1];
        return URLDecoder.decode(afterProtocol, StandardCharsets.UTF_8);
    }

    private WinspoolAPI getWinspoolAPI(String printerName) throws LegacyClientException {
        try {
            return WinspoolAPI.getInstance(printerName);
        } catch (Exception exception) {
            // Every failure from getInstance is wrapped, so the constructor reports only
            // LegacyClientException.
            throw new LegacyClientException("Unable to obtain connection to winspool", exception);
        }
    }

    @Override
    public PrintJob submitJob(PrintJobRequest jobRequest, PrinterCapabilities capabilities) throws OperationFailedException {
        return printService.submit(jobRequest);
    }

    @Override
    public PrinterCapabilities getCapabilities() {
        // The capability service returns a builder, which is finished here on every call.
        return capabilityService.getPrinterCapabilities().build();
    }

    @Override
    public PrinterStatus getStatus() {
        return printerStatusService.getPrinterStatus();
    }

    @Override
    public PrintJobStatus getJobStatus(PrintJob printJob) {
        // An empty Optional maps to the shared QUEUED instance.
        return statusRegistry.getStatus(printJob).orElse(UNKNOWN_STATUS);
    }

    @Override
    public Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob) {
        // Polls once per second; a job still unknown after 60 polls is reported as an error
        return Flowable.interval(1, TimeUnit.SECONDS)
                .map(i -> statusRegistry.getStatus(printJob).orElseGet(() -> {
                    // The tick index i counts from 0, so ticks 0 to 59 (about the first 60
                    // seconds) yield QUEUED, and from tick 60 each unknown lookup yields ERROR.
                    // takeUntil still emits the terminal status before completing. distinct
                    // compares by equals across the whole stream, so a status already seen is
                    // never emitted again.
                    if (i < 60) return UNKNOWN_STATUS;
                    return new PrintJobStatus(PrintJobStatus.Status.ERROR);
                }))
                .takeUntil(p -> p.status().isTerminal())
                .distinct();
    }

    @Override
    public void cancelJob(PrintJob printJob) throws OperationFailedException, ConnectionException {
        Integer jobId;
        try {
            // With no native id recorded, cancellation fails with OperationFailedException before
            // the spooler is called. Spooler errors raised as Win32Exception are wrapped the same
            // way.
            jobId = nativeJobIdRegistry.getJobId(printJob)
                    .orElseThrow(() -> new OperationFailedException("No native job id found for %s".formatted(printJob)));
            winspoolAPI.cancelPrintJob(jobId);
        } catch (Win32Exception e) {
            throw new OperationFailedException(e);
        }
    }

    @Override
    public List<PaperFormat> getAvailablePaperFormats() {
        // Returns an empty immutable list on every call.
        return List.of();
    }
}
