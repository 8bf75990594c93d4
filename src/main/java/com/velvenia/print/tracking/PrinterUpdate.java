/*
 * Immutable snapshot of one printer's tracked status, built through a Lombok-generated builder:
 * the device ids behind the printer URI, its state, state reasons and paper formats.
 */
package com.velvenia.print.tracking;

import com.velvenia.device.DeviceId;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.PrinterState;
import com.velvenia.print.StateReason;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.Builder;

@Builder
public record PrinterUpdate(Set<DeviceId> deviceIds, URI printerUri, Collection<StateReason> reasons,
                            PrinterState state, List<PaperFormat> paperFormats) {
}
