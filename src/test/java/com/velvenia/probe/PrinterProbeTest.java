/*
 * Sends PROBE.CONNECTOR.URI requests of type printer to the shared running connector and compares
 * each reply body as JSON text. probe checks that the first reply is CONNECTOR.URI.PROBED and
 * returns its body, so the cases cover the FOUND, NOT_FOUND and ERROR results.
 */
package com.velvenia.probe;

import static com.velvenia.RunningConnector.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvenia.RunningConnector;

import org.junit.jupiter.api.Test;

/** PROBE.CONNECTOR.URI for printers: on ippeveprinter, on a closed port, and of an unknown type. */
class PrinterProbeTest {

    @Test
    void findsThePrinterWithItsNameMakeAndModelAndPdfSupport() throws Exception {
        assertEquals("{\"result\":\"FOUND\",\"details\":{\"name\":\"Test Printer\",\"makeAndModel\":\"Example Printer\",\"pdfPrintSupported\":true}}",
                probe("ipp://localhost:" + RunningConnector.IPP_PORT + "/ipp/print", "printer"));
    }

    @Test
    void findsNothingOnAClosedPortAndRefusesAnUnknownType() throws Exception {
        String closed = "ipp://localhost:" + RunningConnector.STOPPED_PRINTER_PORT + "/ipp/print";
        assertEquals("{\"result\":\"NOT_FOUND\",\"details\":{}}", probe(closed, "printer"));
        // The same closed URI with the type fax gives ERROR, not NOT_FOUND, and the unknown type
        // is quoted in the message.
        assertEquals("{\"result\":\"ERROR\",\"details\":{\"message\":\"Unsupported device type 'fax'\"}}", probe(closed, "fax"));
    }

    private static String probe(String uri, String type) throws Exception {
        // The uri and type are pasted into the JSON without escaping, so neither may contain a
        // quote. The 3 is send's wait argument.
        var replies = RunningConnector.get().send("PROBE.CONNECTOR.URI", json("{\"uri\": \"" + uri + "\", \"type\": \"" + type + "\"}"), 3);
        assertEquals("CONNECTOR.URI.PROBED", replies.get(0).getAsJsonObject("meta").get("name").getAsString());
        return replies.get(0).getAsJsonObject("body").toString();
    }
}
