/*
 * Builds a Get-Printer-Attributes request that asks for printer-state and printer-state-reasons
 * only, and turns the reply into a PrinterStatus. The converter first maps each reason keyword to
 * a Reason by stripping a severity suffix and looking up the enum, then picks the status from the
 * state. The reasons must be built before the status, because a stopped printer is split into
 * OFFLINE or ERROR by looking at them.
 */
package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.PrinterState;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterReason;
import com.velvenia.print.models.PrinterStatus;
import com.velvenia.print.models.Reason;
import com.velvenia.print.models.Severity;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Reads printer-state and printer-state-reasons. idle is AVAILABLE, processing OCCUPIED, stopped
 * OFFLINE when an offline reason is given and ERROR otherwise; a missing state is UNKNOWN.
 */
public class PrinterStatusRequest extends OperationRequest<PrinterStatus> {

    public PrinterStatusRequest() {
        // requested-attributes limits the reply to the two attributes the converter reads; each
        // instance adds it in its constructor.
        addAttribute(Tag.operationAttributes, Types.requestedAttributes.of(
                Types.printerState.getName(), Types.printerStateReasons.getName()));
    }

    @Override
    public Operation getOperation() {
        return Operation.getPrinterAttributes;
    }

    @Override
    public Function<Response, PrinterStatus> getResponseConverter() {
        return response -> {
            // "none" is the IPP keyword for no reasons, so it is dropped; a printer reporting only
            // "none" gives an empty list rather than an OTHER entry.
            List<Reason> reasons = response.getValues(Tag.printerAttributes, Types.printerStateReasons).stream()
                    .filter(keyword -> !keyword.equals("none"))
                    .map(PrinterStatusRequest::toReason)
                    .toList();
            // A missing state becomes null; toStatus calls equals on the constants, so null
            // matches none of them and gives UNKNOWN.
            var state = response.getValue(Tag.printerAttributes, Types.printerState).orElse(null);
            return new PrinterStatus(toStatus(state, reasons), reasons);
        };
    }

    private static PrinterStatus.Status toStatus(PrinterState state, List<Reason> reasons) {
        if (PrinterState.idle.equals(state)) {
            return PrinterStatus.Status.AVAILABLE;
        } else if (PrinterState.processing.equals(state)) {
            return PrinterStatus.Status.OCCUPIED;
        } else if (PrinterState.stopped.equals(state)) {
            // Severity is ignored here: stopped with "offline-report" gives OFFLINE, and stopped
            // with only "media-jam-error" gives ERROR.
            boolean offline = reasons.stream().anyMatch(reason -> reason.reason() == PrinterReason.OFFLINE);
            return offline ? PrinterStatus.Status.OFFLINE : PrinterStatus.Status.ERROR;
        }
        return PrinterStatus.Status.UNKNOWN;
    }

    /**
     * "media-jam-error" is MEDIA_JAM with ERROR; a keyword without suffix counts as an error, as
     * IPP says; unknown keywords are OTHER.
     */
    private static Reason toReason(String keyword) {
        // These defaults stay for a keyword with none of the three suffixes.
        Severity severity = Severity.ERROR;
        String name = keyword;
        if (keyword.endsWith("-report")) {
            severity = Severity.INFO;
            name = keyword.substring(0, keyword.length() - "-report".length());
        } else if (keyword.endsWith("-warning")) {
            severity = Severity.WARNING;
            name = keyword.substring(0, keyword.length() - "-warning".length());
        } else if (keyword.endsWith("-error")) {
            name = keyword.substring(0, keyword.length() - "-error".length());
        }
        // For example, "toner-low-warning" becomes "toner-low", then "TONER_LOW", with WARNING;
        // "door-closed-report" has no constant, so it gives OTHER with INFO.
        String constant = name.toUpperCase().replace('-', '_');
        PrinterReason reason = Arrays.stream(PrinterReason.values())
                .filter(r -> r.name().equals(constant))
                .findFirst()
                .orElse(PrinterReason.OTHER);
        return new Reason(reason, severity);
    }
}
