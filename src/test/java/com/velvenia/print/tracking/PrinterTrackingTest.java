/*
 * Changes the IPP test printer's paper and supply levels through its web form URLs, makes the
 * connector track every physical device by publishing TrackPrinter tasks, and checks the
 * UPDATE.DEVICE.STATUS events it sends. The two running printers must show ONLINE with MEDIA_EMPTY
 * and TONER_LOW at INFO and only A4 ready, and the stopped one UNREACHABLE with no reasons. The
 * printer settings are put back in finally, because other tests use the same printer. A second
 * test checks that one device's first status has null paper formats and that a later one lists
 * them.
 */
package com.velvenia.print.tracking;

import static com.velvenia.RunningConnector.awaitSent;
import static com.velvenia.RunningConnector.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.velvenia.RunningConnector;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.print.model.TrackPrinter;
import com.velvenia.queue.Queue;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskQueueService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/** UPDATE.DEVICE.STATUS for IPP printers, with state, reasons and the paper that is ready. */
class PrinterTrackingTest {
    /**
     * The printer's web pages are served over http on the same port as IPP.
     */
    private static final String PRINTER = "http://localhost:" + RunningConnector.IPP_PORT;
    private static final Duration WAIT = Duration.ofSeconds(40);

    @Test
    void reportsStateReasonsAndReadyPaperOfEachPrinterAndAStoppedOneAsUnreachable() throws Exception {
        RunningConnector running = RunningConnector.get();
        // What a user sets at ippeveprinter's own web pages: A4 loaded, no photo paper, little black ink.
        setPrinter("/media?size1=iso_a4_210x297mm&type1=stationery&level1=250&size2=na_index-4x6_4x6in&type2=photographic-glossy&level2=0");
        setPrinter("/supplies?supply0=25&supply1=4&supply2=50&supply3=33&supply4=67");
        try {
            // The anonymous TypeLiteral subclass keeps the generic type, so the injector can find
            // the Queue<TrackPrinter> binding.
            var queue = running.injector.getInstance(Key.get(new TypeLiteral<Queue<TrackPrinter>>() {}));
            for (PhysicalDevice device : running.injector.getInstance(DeviceRegistry.class).getDevices().getPhysicalDevices()) {
                // Publishes one tracking task for each physical device, so each gets a status
                // taken after the new settings.
                running.injector.getInstance(TaskQueueService.class).publishTask(queue, Task.Context.create(null, new TrackPrinter(device.getPrinterUri())));
            }
            for (String device : new String[] {"d1000000-0000-4000-8000-000000000001", "d1000000-0000-4000-8000-000000000002"}) {
                // Requiring TONER_LOW and "A4" skips older updates made before the settings
                // changed.
                JsonObject printer = awaitSent("UPDATE.DEVICE.STATUS", body -> body.get("deviceId").getAsString().equals(device)
                        && body.toString().contains("TONER_LOW") && body.toString().contains("\"A4\""), WAIT).getAsJsonObject("printer");
                assertEquals("ONLINE", printer.get("status").getAsString());
                // The empty photo paper gives MEDIA_EMPTY and the low supply gives TONER_LOW; both
                // are reported at INFO severity.
                assertEquals(List.of("MEDIA_EMPTY INFO", "TONER_LOW INFO"), printer.getAsJsonArray("stateReasons").asList().stream()
                        .map(reason -> reason.getAsJsonObject().get("reason").getAsString() + " " + reason.getAsJsonObject().get("severity").getAsString())
                        .toList());
                // Only A4 is listed, because the photo paper is empty.
                assertEquals("[\"A4\"]", printer.get("paperFormatsAvailable").toString());
            }
            JsonObject stopped = awaitSent("UPDATE.DEVICE.STATUS", body -> body.get("deviceId").getAsString()
                    .equals("d1000000-0000-4000-8000-000000000005"), WAIT).getAsJsonObject("printer");
            assertEquals("UNREACHABLE", stopped.get("status").getAsString());
            // An unreachable printer reports no reasons at all.
            assertEquals(0, stopped.getAsJsonArray("stateReasons").size());
        } finally {
            // Puts the paper and supply values back to what the other tests expect.
            setPrinter("/media?size1=na_letter_8.5x11in&type1=stationery&level1=-2&size2=na_index-4x6_4x6in&type2=photographic-glossy&level2=-2");
            setPrinter("/supplies?supply0=25&supply1=75&supply2=50&supply3=33&supply4=67");
        }
    }

    @Test
    void sendsPaperFormatsOnlyOnceTheDeviceIsKnownToHaveThem() throws Exception {
        RunningConnector.get();
        String device = "d1000000-0000-4000-8000-000000000004";
        // Waits up to 70 s for a status whose paperFormatsAvailable is an array.
        awaitSent("UPDATE.DEVICE.STATUS", body -> body.get("deviceId").getAsString().equals(device)
                && body.getAsJsonObject("printer").get("paperFormatsAvailable").isJsonArray(), Duration.ofSeconds(70));
        // Takes the first status ever sent for this device; its paper formats must still be JSON
        // null.
        JsonObject first = sent("UPDATE.DEVICE.STATUS").stream().map(event -> event.getAsJsonObject("body"))
                .filter(body -> body.get("deviceId").getAsString().equals(device)).findFirst().orElseThrow();
        assertTrue(first.getAsJsonObject("printer").get("paperFormatsAvailable").isJsonNull());
    }

    private static void setPrinter(String form) throws Exception {
        // A plain GET of the form URL is enough to change the setting. The body is discarded and
        // only the status code 200 is checked.
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(PRINTER + form)).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(200, response.statusCode());
    }
}
