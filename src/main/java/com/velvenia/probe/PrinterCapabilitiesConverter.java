/*
 * Builds the FOUND probe result for a printer, carrying its name, make and model and PDF support
 * as a JSON object. When capabilities could not be read, the result is still FOUND but carries
 * placeholder details.
 */
package com.velvenia.probe;

import com.google.gson.JsonObject;
import com.velvenia.print.exceptions.CapabilityException;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.utils.json.JsonKeyValuePair;

import lombok.Builder;

final class PrinterCapabilitiesConverter {
    private PrinterCapabilitiesConverter() {
        //utility class
    }

    static Probe.ProbeResult fromCapabilities(PrinterCapabilities capabilities) {
        return new Probe.ProbeResult(Probe.Result.FOUND, toFoundDetails(capabilities).toJson());
    }

    /**
     * Reports the printer as found, not as a failed probe, with name and makeAndModel set to
     * "Unknown" and pdfPrintSupported false.
     */
    public static Probe.ProbeResult fromCapabilitiesError(CapabilityException e) {
        return new Probe.ProbeResult(Probe.Result.FOUND, foundDetailsWithUnknownValues().toJson());
    }

    private static PrintProbeFoundDetails foundDetailsWithUnknownValues() {
        return PrintProbeFoundDetails
                .builder()
                .name("Unknown")
                .makeAndModel("Unknown")
                .pdfPrintSupported(false)
                .build();
    }

    private static PrintProbeFoundDetails toFoundDetails(PrinterCapabilities capabilities) {
        return PrintProbeFoundDetails
                .builder()
                .name(capabilities.name())
                .makeAndModel(capabilities.makeAndModel())
                .pdfPrintSupported(capabilities.isPdfPrintSupported())
                .build();
    }

    /**
     * Lombok generates the builder used by both factory methods. toJson writes the three fields
     * under keys matching their names, for example {"name": ..., "makeAndModel": ...,
     * "pdfPrintSupported": false}.
     */
    @Builder
    private record PrintProbeFoundDetails(
            String name,
            String makeAndModel,
            boolean pdfPrintSupported
    ) {
        public JsonObject toJson() {
            return JsonKeyValuePair.toJsonObject(
                    JsonKeyValuePair.kv("name", name),
                    JsonKeyValuePair.kv("makeAndModel", makeAndModel),
                    JsonKeyValuePair.kv("pdfPrintSupported", pdfPrintSupported)
            );
        }
    }
}
