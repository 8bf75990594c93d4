/*
 * Watches one Windows printer for print job changes and passes each change to a
 * JobNotifyChangesHandler. Callers first register the job fields they want with addFieldToMonitor,
 * each paired with an UpdateBuilder that the handler keeps. startMonitoring then opens the
 * printer, registers a change notification for those fields and starts a background thread. That
 * thread blocks until Windows signals a change, fetches the notification data, hands it to the
 * handler and frees it. While Windows reports discarded notifications, it sends refresh requests
 * instead.
 */
package com.velvenia.print.winspool.job;

import com.velvenia.print.winspool.NotifyOptionsBuilder;
import com.velvenia.print.winspool.UpdateBuilder;
import com.velvenia.print.winspool.Winspool;
import com.velvenia.print.winspool.api.JobUpdate;
import com.velvenia.print.winspool.exceptions.MonitoringFailedException;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

public class JobMonitor {
    private final WinNT.HANDLEByReference phPrinter;
    private final JobNotifyChangesHandler updateHandler;
    private final String printerName;
    /**
     * Job notify field codes in registration order, copied into the array used for registration
     * and for every later fetch.
     */
    private final List<Short> monitoredFields;
    /**
     * Set only after the notification is registered; from then on addFieldToMonitor ignores new
     * fields.
     */
    private boolean monitoring = false;
    private final Winspool winspool = Winspool.INSTANCE;
    private final Kernel32 kernel32 = Kernel32.INSTANCE;

    public JobMonitor(JobNotifyChangesHandler updateHandler, String printerName) {
        this.updateHandler = updateHandler;
        this.printerName = printerName;
        this.phPrinter = new WinNT.HANDLEByReference();
        this.monitoredFields = new ArrayList<>();
    }

    /**
     * Ignored once startMonitoring has run, because the field array is already fixed. The handler
     * keeps the builder that turns notifications for this field into updates.
     */
    public <Update extends JobUpdate<?>> void addFieldToMonitor(JobNotifyField fieldType, UpdateBuilder<Update> updateBuilder) {
        if (monitoring) {
            return;
        }

        var fieldValue = fieldType.getValue();
        monitoredFields.add(fieldValue);
        updateHandler.addType(fieldValue, updateBuilder);
    }

    public void startMonitoring() {
        // phPrinter receives the printer handle here, and getChangeObject reads it, so opening
        // must come first.
        if (!winspool.OpenPrinter(printerName, phPrinter, null)) {
            throw new MonitoringFailedException(getLastError());
        }

        short[] fields = buildFieldArray(monitoredFields);
        WinNT.HANDLE changeObject = getChangeObject(fields);

        // A null or invalid change object means registration failed. The Win32 error code is
        // captured into the exception, and no monitor thread is started.
        if (changeObject == null || WinBase.INVALID_HANDLE_VALUE.equals(changeObject)) {
            throw new MonitoringFailedException(getLastError());
        }

        monitoring = true;
        // The loop never returns, so the thread is made a daemon to keep it from holding the JVM
        // open.
        Thread monitorThread = new Thread(() -> monitorLoop(changeObject, fields));
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    private short[] buildFieldArray(List<Short> list) {
        short[] array = new short[list.size()];
        int i = 0;
        for (short s : list) {
            array[i++] = s;
        }
        return array;
    }

    private WinNT.HANDLE getChangeObject(short[] fields) {
        var handle = phPrinter.getValue();
        var fdwFilter = 0;
        var fdwOptions = 0;
        var options = NotifyOptionsBuilder.buildNotifyOptions(fields);
        return winspool.FindFirstPrinterChangeNotification(
                handle,
                fdwFilter,
                fdwOptions,
                options);
    }

    /**
     * Runs forever on the monitor thread. Each pass waits with no timeout for the change object to
     * be signalled, then fetches the changed fields using the same fields given at registration.
     */
    private void monitorLoop(WinNT.HANDLE changeObject, short[] fields) {
        var printerNotifyOptions = NotifyOptionsBuilder.buildNotifyOptions(fields);
        WinDef.DWORDByReference pdwChange = new WinDef.DWORDByReference();
        PointerByReference infoPointer = new PointerByReference();
        var refreshNotifyOptions = NotifyOptionsBuilder.buildRefreshNotifyOptions();

        while (true) {
            kernel32.WaitForSingleObject(changeObject, Kernel32.INFINITE);
            winspool.FindNextPrinterChangeNotification(
                    changeObject,
                    pdwChange,
                    printerNotifyOptions,
                    infoPointer);

            boolean refreshNeeded = handleChangeNotification(infoPointer);

            // While the response carries the discarded flag, refresh requests ask for the full
            // current state until one comes back without that flag.
            while(refreshNeeded) {
                Logger.error("PRINTER_NOTIFY_INFO_DISCARDED flag in response from FindNextPrinterChangeNotification: Missed some winspool change notifications.");
                winspool.FindNextPrinterChangeNotification(
                        changeObject,
                        pdwChange,
                        refreshNotifyOptions,
                        infoPointer);

                refreshNeeded = handleChangeNotification(infoPointer);
            }
        }
    }

    private boolean handleChangeNotification(PointerByReference infoPointer) {
        // Starts true, so if reading or handling the notification throws, the caller treats it as
        // missed data and sends another refresh request.
        boolean refreshNeeded = true;
        try {
            var info = Structure.newInstance(
                    com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_INFO.class,
                    infoPointer.getValue());
            info.read();

            // flag 1 is PRINTER_NOTIFY_INFO_DISCARDED
            refreshNeeded = (info.Flags & com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_INFO_DISCARDED) != 0;
            updateHandler.handleNotifyInfo(info);
        } catch (Exception e) {
            Logger.error(e, "Failed to process printer job change notification");
        } finally {
            // The buffer filled by FindNextPrinterChangeNotification is freed in every case,
            // including after an exception.
            winspool.FreePrinterNotifyInfo(infoPointer.getValue());
        }
        return refreshNeeded;
    }


    public int getLastError() {
        return kernel32.GetLastError();
    }
}
