/*
 * Implements the WinspoolAPI for one named Windows printer through JNA. Construction reads the
 * printer's PRINTER_INFO_2 once, builds capabilities from that cached info, and starts a
 * JobMonitor that feeds document-name and status job notifications into a shared
 * JobNotifyChangesHandler. The subscribe methods return that handler's per-field flowables, so
 * they must use the same fields the monitor registered. Job cancellation opens a spooler handle
 * per call and closes it in a finally block.
 */
package com.velvenia.print.winspool;

import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.PrinterStatus;
import com.velvenia.print.winspool.api.Capability;
import com.velvenia.print.winspool.api.JobUpdate;
import com.velvenia.print.winspool.api.PrinterInfo;
import com.velvenia.print.winspool.api.WinspoolAPI;
import com.velvenia.print.winspool.job.JobMonitor;
import com.velvenia.print.winspool.job.JobNotifyChangesHandler;
import com.velvenia.print.winspool.job.JobNotifyField;
import com.velvenia.print.winspool.printer.NameUpdateBuilder;
import com.velvenia.print.winspool.printer.PrinterStatusBuilder;
import com.velvenia.print.winspool.status.StatusUpdateBuilder;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinspoolUtil;

import io.reactivex.rxjava3.core.Flowable;

import java.util.function.Consumer;

public class WinspoolAPIImpl implements WinspoolAPI {
    private final String printerName;
    private final WinspoolCapabilities winspoolCapabilities;
    private final JobNotifyChangesHandler jobNotifyChangesHandler;
    private final PrinterInfo printerInfo;

    private final PrinterStatusBuilder printerStatusBuilder;

    public WinspoolAPIImpl(String printerName) {
        this.printerName = printerName;
        // printerInfo must be assigned before the next line, because getPrinterInfo returns this
        // field and would otherwise hand null to WinspoolCapabilities.
        this.printerInfo = buildPrinterInfo(printerName);
        this.winspoolCapabilities = new WinspoolCapabilities(getPrinterInfo());
        this.printerStatusBuilder = new PrinterStatusBuilder();

        // The handler is created before the monitor that writes into it, and monitoring starts
        // inside the constructor, so notifications can arrive before anyone subscribes.
        this.jobNotifyChangesHandler = new JobNotifyChangesHandler();
        var monitor = new JobMonitor(jobNotifyChangesHandler, printerName);
        // DOCUMENT feeds subscribeToNameChanges and STATUS feeds subscribeToStatusChanges.
        monitor.addFieldToMonitor(JobNotifyField.DOCUMENT, new NameUpdateBuilder());
        monitor.addFieldToMonitor(JobNotifyField.STATUS, new StatusUpdateBuilder());
        monitor.startMonitoring();
    }

    /**
     * A false return becomes a Win32Exception carrying the thread's last error code, so it must be
     * checked right after the API call, before another call can overwrite that code.
     */
    private void handleWin32Error(boolean success) {
        if (!success) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
    }

    private void withPrinterHandle(Consumer<WinNT.HANDLE> consumer) {
        WinNT.HANDLEByReference pHandle = new WinNT.HANDLEByReference();
        // If OpenPrinter fails the exception is thrown before the try, so no ClosePrinter is
        // attempted on an unset handle.
        handleWin32Error(Winspool.INSTANCE.OpenPrinter(printerName, pHandle, null));
        var printerHandle = pHandle.getValue();
        try {
            consumer.accept(printerHandle);
        } finally {
            // If the consumer throws and closing also fails, the close exception replaces the
            // original one.
            handleWin32Error(Winspool.INSTANCE.ClosePrinter(printerHandle));
        }
    }

    private PrinterInfo buildPrinterInfo(String printerName) {
        // Printer details are read once here; later changes to comment, driver, port or location
        // are not reflected.
        com.sun.jna.platform.win32.Winspool.PRINTER_INFO_2 printerInfo = WinspoolUtil.getPrinterInfo2(printerName);
        return new PrinterInfoImpl.Builder()
                .withComment(printerInfo.pComment)
                .withDriverName(printerInfo.pDriverName)
                .withPortName(printerInfo.pPortName)
                .withLocation(printerInfo.pLocation)
                .withPrinterName(printerInfo.pPrinterName)
                .build();
    }

    @Override
    public Flowable<JobUpdate<PrintJobStatus>> subscribeToStatusChanges() {
        return jobNotifyChangesHandler.getFlowable(JobNotifyField.STATUS);
    }

    @Override
    public Flowable<JobUpdate<String>> subscribeToNameChanges() {
        return jobNotifyChangesHandler.getFlowable(JobNotifyField.DOCUMENT);
    }

    @Override
    public <ReturnType> ReturnType getDeviceCapability(Capability<ReturnType> capability) {
        return winspoolCapabilities.getCapability(capability);
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    @Override
    public PrinterStatus getPrinterStatus() {
        // Status is built from the PrinterInfo captured at construction.
        return printerStatusBuilder.buildStatus(printerInfo);
    }

    @Override
    public void cancelPrintJob(int jobId) {
        // Level 0 with a null buffer makes SetJob apply only the command argument; a false return
        // becomes a Win32Exception, raised before the handle is closed.
        withPrinterHandle(printerHandle ->
            handleWin32Error(Winspool.INSTANCE.SetJob(printerHandle, jobId, 0, null, 5))
        );
    }
}
