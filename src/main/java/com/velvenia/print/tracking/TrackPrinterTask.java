/*
 * Handles queued TrackPrinter tasks by finding the physical device registered for the task's
 * printer URI, querying its default printer for status and paper formats, and publishing the
 * result as a PrinterUpdate through the DeviceService. Printer status, reason and severity enums
 * are mapped onto PrinterState, StateReason and SeverityReason. A failure while querying the
 * printer becomes an ERROR or UNREACHABLE update, so the device still gets a state published.
 * Tasks may be consumed concurrently, and the class keeps no mutable state beyond its final
 * injected collaborators.
 */
package com.velvenia.print.tracking;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;
import static com.velvenia.utils.json.JsonKeyValuePair.kvDeviceIds;

import com.google.inject.Inject;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.Devices;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.service.DeviceService;
import com.velvenia.logging.Log;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.PrinterState;
import com.velvenia.print.SeverityReason;
import com.velvenia.print.StateReason;
import com.velvenia.print.exception.ConversionException;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.model.TrackPrinter;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterReason;
import com.velvenia.print.models.PrinterStatus;
import com.velvenia.print.models.Reason;
import com.velvenia.print.models.Severity;
import com.velvenia.queue.Queue;
import com.velvenia.taskqueue.ConsumptionConfig;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskSubscriber;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TrackPrinterTask implements TaskSubscriber<TrackPrinter> {
    private final DeviceService deviceService;
    private final Queue<TrackPrinter> queue;
    private final Devices devices;

    @Inject
    TrackPrinterTask(DeviceService deviceService, DeviceRegistry deviceRegistry, Queue<TrackPrinter> queue) {
        this.deviceService = deviceService;
        // The Devices object is fetched from the registry once here, and every later lookup goes
        // through it.
        this.devices = deviceRegistry.getDevices();
        this.queue = queue;
    }

    @Override
    public String getName() {
        return "TrackPrinter handler";
    }

    @Override
    public void handle(Task<TrackPrinter> task) {
        URI printerUri = task.getDetails().printerUri;
        // Each handled task publishes one update; only a failed device lookup in getUpdate escapes
        // and publishes nothing.
        this.deviceService.publishState(this.getUpdate(printerUri));
    }

    @Override
    public ConsumptionConfig<TrackPrinter> getConfig() {
        // Concurrent consumption is possible because handle touches only final fields and local
        // variables.
        return ConsumptionConfig.builder(this.queue).concurrent(true).build();
    }

    private PrinterUpdate getUpdate(URI printerUri) {
        // The URI must belong to a registered PhysicalDevice; a missing device throws here, outside
        // the try, so nothing is published.
        PhysicalDevice device = this.devices.getDeviceByPrinterUri(printerUri).orElseThrow();
        Printer printer = device.getDefaultPrinter();
        Set<DeviceId> deviceIds = device.getDeviceIds();

        PrinterUpdate update;
        try {
            // Either printer query inside may throw, so no partially filled update is ever built.
            update = this.constructPrinterUpdate(deviceIds, printerUri, printer);
        } catch (OperationFailedException e) {
            update = this.getErrorState(deviceIds, printerUri, e);
        } catch (ConnectionException e) {
            update = this.getErrorState(deviceIds, printerUri, e);
        } catch (Exception e) {
            update = this.getErrorState(deviceIds, printerUri, e);
        }

        return update;
    }

    private PrinterUpdate constructPrinterUpdate(Set<DeviceId> deviceIds, URI printerUri, Printer printer) throws ConnectionException, OperationFailedException {
        List<PaperFormat> paperFormats = printer.getAvailablePaperFormats();
        PrinterStatus printerStatus = printer.getStatus();
        // A reason with an unknown severity throws ConversionException, which aborts the whole
        // update and lands in the generic Exception branch of getUpdate.
        List<StateReason> reasons = printerStatus.reasons().stream().map(this::createUpdateReason).collect(Collectors.toList());
        PrinterState state = this.convert(printerStatus.status());
        return PrinterUpdate.builder().deviceIds(deviceIds).printerUri(printerUri).reasons(reasons).state(state).paperFormats(paperFormats).build();
    }

    private StateReason createUpdateReason(Reason reason) {
        return new StateReason(this.convert(reason.reason()), this.convert(reason.severity()));
    }

    private com.velvenia.print.Reason convert(PrinterReason reason) {
        return com.velvenia.print.Reason.fromPrinterReason(reason);
    }

    private SeverityReason convert(Severity severity) {
        // A null severity makes the switch throw NullPointerException, which is also caught by the
        // generic branch.
        switch (severity) {
            case INFO:
                return SeverityReason.INFO;
            case WARNING:
                return SeverityReason.WARNING;
            case ERROR:
                return SeverityReason.ERROR;
            default:
                throw new ConversionException("Unknown severity: " + severity);
        }
    }

    private PrinterState convert(PrinterStatus.Status printerStatus) {
        // AVAILABLE, OCCUPIED and UNKNOWN all collapse to ONLINE, so a busy printer reporting
        // OCCUPIED is published as ONLINE; OFFLINE maps to UNREACHABLE.
        switch (printerStatus) {
            case AVAILABLE:
            case OCCUPIED:
            case UNKNOWN:
                return PrinterState.ONLINE;
            case ERROR:
                return PrinterState.ERROR;
            case OFFLINE:
                return PrinterState.UNREACHABLE;
            default:
                throw new ConversionException("Unknown printer state " + printerStatus);
        }
    }

    /**
     * Operation failures publish ERROR with empty reasons and paper formats, logging the device
     * ids and state.
     */
    private PrinterUpdate getErrorState(Set<DeviceId> deviceIds, URI printerUri, OperationFailedException cause) {
        Log.error(cause, "printer_tracking_failed", kvDeviceIds("deviceIds", deviceIds), kv("state", PrinterState.ERROR.name()));
        return PrinterUpdate.builder().deviceIds(deviceIds).printerUri(printerUri).reasons(List.of()).state(PrinterState.ERROR).paperFormats(List.of()).build();
    }

    /**
     * Connection failures publish UNREACHABLE with empty reasons and paper formats.
     */
    private PrinterUpdate getErrorState(Set<DeviceId> deviceIds, URI printerUri, ConnectionException cause) {
        Log.error(cause, "printer_tracking_failed", kvDeviceIds("deviceIds", deviceIds), kv("state", PrinterState.UNREACHABLE.name()));
        return PrinterUpdate.builder().deviceIds(deviceIds).printerUri(printerUri).reasons(List.of()).state(PrinterState.UNREACHABLE).paperFormats(List.of()).build();
    }

    /**
     * Only this fallback attaches a reason, UNKNOWN_ERROR with ERROR severity, so consumers can
     * tell an unexpected failure from an operation failure.
     */
    private PrinterUpdate getErrorState(Set<DeviceId> deviceIds, URI printerUri, Throwable cause) {
        StateReason reason = new StateReason(com.velvenia.print.Reason.UNKNOWN_ERROR, SeverityReason.ERROR);
        // The reason is logged as a nested key-value pair holding its reason and severity names.
        Log.error(cause, "printer_tracking_failed", kvDeviceIds("deviceIds", deviceIds), kv("state", PrinterState.ERROR.name()), kv("reason", kv("reason", reason.reason.name()), kv("severity", reason.severity.name())));
        return PrinterUpdate.builder().deviceIds(deviceIds).printerUri(printerUri).reasons(List.of(reason)).state(PrinterState.ERROR).paperFormats(List.of()).build();
    }
}
