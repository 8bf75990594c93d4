package com.velvenia.print.winspool.api;

import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.PrinterStatus;
import com.velvenia.print.winspool.WinspoolAPIImpl;
import com.sun.jna.platform.win32.WinspoolUtil;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Arrays;
import java.util.List;

/**
 * Entry point for querying a single Windows printer through the print spooler, plus static helpers
 * to obtain an instance and list printer names.
 */
public interface WinspoolAPI {
    /**
     * Get an instance of the WinspoolAPI implementation for the specified printer.
     * @param printer The name of the printer to get an instance for.
     * @return An instance of the WinspoolAPI implementation for the specified printer.
     */
    static WinspoolAPI getInstance(String printer) {
        // Each call builds a new implementation object. Nothing is cached or shared between
        // callers asking for the same printer.
        return new WinspoolAPIImpl(printer);
    }

    /**
     * Get a list of all available printers.
     * @return A list of all available printers.
     */
    static List<String> getAllPrinterNames() {
        // Names come from the PRINTER_INFO_2 entries enumerated through JNA's WinspoolUtil.
        // Stream.toList returns an unmodifiable list.
        return Arrays.stream(WinspoolUtil.getAllPrinterInfo2())
                .map(printerInfo -> printerInfo.pPrinterName).toList();
    }

    /**
     * Subscribe to status changes for print jobs.
     * @return A flowable that emits job updates for print job status changes.
     */
    Flowable<JobUpdate<PrintJobStatus>> subscribeToStatusChanges();

    /**
     * Subscribe to name changes for print jobs.
     * @return A flowable that emits job updates for print job name changes.
     */
    Flowable<JobUpdate<String>> subscribeToNameChanges();

    /**
     * Get device capabilities for the printer.
     * @param capability The capability to query.
     * @return The device capability value.
     * @param <ReturnType> The type of the capability value.
     */
    <ReturnType> ReturnType getDeviceCapability(Capability<ReturnType> capability);

    /**
     * Get information about the printer.
     * @return Information about the printer.
     */
    PrinterInfo getPrinterInfo();

    /**
     * Get the status of the printer.
     * @return The status of the printer.
     */
    PrinterStatus getPrinterStatus();

    /**
     * Cancel a print job.
     * @param id The ID of the print job to cancel.
     */
    void cancelPrintJob(int id);
}
