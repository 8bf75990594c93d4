/*
 * Tests printing to EnvisionWare JQE printer families through the running connector and a JQE test
 * server. That server appends each job it receives to jobs.jsonl and keeps the job's PDF under
 * jobs/. One test submits four documents and checks each job's family, user, pages, price and
 * copies. Others check that the registry joins the families of one server into one device, that
 * the server is tracked as ONLINE, and the pricing rules, which are tested by calling
 * EnvisionwareJqePrinter directly. The helpers read jobs.jsonl back and filter it by job name.
 */
package com.velvenia.print.envisionwarejqe;

import static com.velvenia.RunningConnector.JQE_DATA;
import static com.velvenia.RunningConnector.awaitSent;
import static com.velvenia.RunningConnector.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.RunningConnector;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.physical.EnvisionwarePhysicalDevice;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.media.ByteStringMedia;
import com.velvenia.print.models.PrintJobRequest;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.apache.pdfbox.Loader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import okio.ByteString;

/** Printing to an EnvisionWare JQE printer family, and tracking its server. */
class EnvisionwareJqePrinterTest {
    private static final String DEVICE = "d5000000-0000-4000-8000-000000000001";
    private static final Duration WAIT = Duration.ofSeconds(30);
    private static RunningConnector running;

    @BeforeAll
    static void start() throws Exception {
        running = RunningConnector.get();
    }

    @Test
    void printsEachDocumentOnTheMatchingFamilyWithUserPriceAndOneCopy() throws Exception {
        running.send("SUBMIT.DOCUMENTS", json("""
                {"deviceId": "%s", "idempotencyKey": "jqe-test",
                 "envisionwareUserIdSensitiveDataId": "5e000000-0000-4000-8000-000000000002",
                 "documentIds": ["a5000000-0000-4000-8000-000000000001", "a5000000-0000-4000-8000-000000000002",
                                 "a5000000-0000-4000-8000-000000000003", "a5000000-0000-4000-8000-000000000004"]}
                """.formatted(DEVICE)), 1);
        // Each entry is a document's last digit, a colon and its expected final state. charAt(0)
        // picks the digit and substring(2) the state, so "4:ERROR" waits for the document ending
        // in 4 to reach ERROR.
        for (String end : List.of("1:DONE", "2:DONE", "3:DONE", "4:ERROR")) {
            awaitSent("CHANGE.DOCUMENT.STATE", body -> body.toString().contains("a5000000-0000-4000-8000-00000000000" + end.charAt(0))
                    && body.get("state").getAsString().equals(end.substring(2)), WAIT);
        }
        // Two copies of two pages in one PDF; colour has one free page; duplex counts (2 + 1) / 2 sheets.
        assertJob("JQE mono, two copies", "A4 Mono", 4, 40);
        // Colour costs 50 a page with one page free: (2 − 1) × 50 = 50.
        assertJob("JQE colour", "A4 Colour", 2, 50);
        // Duplex costs 15 a sheet: (2 + 1) / 2 = 1 sheet in integer division, so 15.
        assertJob("JQE mono duplex", "A4 Mono Duplex", 2, 15);
        // The fourth document ended in ERROR, and no job of it reached the server.
        assertTrue(jobs(job -> job.get("jobName").getAsString().contains("over the unit limit")).isEmpty());
    }

    @Test
    void joinsTheFamiliesOfOneServerAndLeavesOutAServerWithoutFamilies() throws Exception {
        var devices = running.injector.getInstance(DeviceRegistry.class).getDevices();
        // A JQE server's printer URI is the envisionware-jqe scheme followed by the host, and the
        // device found by it must be an EnvisionwarePhysicalDevice.
        var device = devices.getDeviceByPrinterUri(URI.create("envisionware-jqe:127.0.0.1")).orElseThrow();
        assertInstanceOf(EnvisionwarePhysicalDevice.class, device);
        // Looking the device up by this second id gives an equal device, so both ids lead to the
        // one device of the server.
        assertEquals(devices.getDeviceById(new DeviceId("d5000000-0000-4000-8000-000000000002")).orElseThrow(), device);
        // This id's server has no families, so no printer is registered for it; instead the
        // connector logs device_without_envisionware_printer_families, which is awaited next.
        assertFalse(devices.hasPrinterWithId(new DeviceId("d5000000-0000-4000-8000-000000000003")));
        awaitSent("REGISTER.CONNECTOR.LOGS.V2", body -> body.toString().contains("device_without_envisionware_printer_families"), WAIT);
    }

    @Test
    void tracksTheServerAsAvailable() throws Exception {
        awaitSent("UPDATE.DEVICE.STATUS", body -> body.get("deviceId").getAsString().equals(DEVICE)
                && body.getAsJsonObject("printer").get("status").getAsString().equals("ONLINE"), WAIT);
    }

    @Test
    void pricesUnitsAfterTheFreeOnesAndKeepsToTheLimit() throws Exception {
        // "A4 Colour": 50 a page, 1 free, at most 3; "A4 Mono Duplex": 15 a sheet, at most 10; "A4 Colour Duplex": no limit.
        assertEquals(0, price("A4 Colour", 1, "price-free"));
        // (3 − 1) × 50 = 100, and 3 pages is still within the limit of 3.
        assertEquals(100, price("A4 Colour", 3, "price-pages"));
        // (5 + 1) / 2 = 3 sheets, and 3 × 15 = 45.
        assertEquals(45, price("A4 Mono Duplex", 5, "price-sheets"));
        // With no limit all 40 pages are priced, giving 2000.
        assertEquals(2000, price("A4 Colour Duplex", 40, "price-unlimited"));
        // (21 + 1) / 2 = 11 sheets, which is above the limit of 10, so submitJob throws with this
        // message.
        assertEquals("Maximum number of units exceeded.",
                assertThrows(RuntimeException.class, () -> price("A4 Mono Duplex", 21, "price-over-sheets")).getMessage());
        // The refused job never reaches the server.
        assertTrue(jobs(job -> job.get("jobName").getAsString().equals("price-over-sheets")).isEmpty());
    }

    private static int price(String family, int pages, String name) throws Exception {
        var printer = new EnvisionwareJqePrinter(URI.create("envisionware-jqe:127.0.0.1;" + family.replace(' ', '+')));
        // Every price uses the same sample PDF and only withTotalPages changes, so the expected
        // prices follow the declared page count.
        var request = PrintJobRequest.builder().withName(name).withUsername("patron")
                .withMedia(new ByteStringMedia(ByteString.of(Files.readAllBytes(Path.of("stubs/cloud/data/files/sample.pdf")))))
                .withSettings(PrintJobRequest.Settings.builder().withPaperFormat(PaperFormat.A4).withTotalPages(pages).build())
                .build();
        printer.submitJob(request, null);
        // Reads the price the server recorded for the job with this name; get(0) throws if no such
        // job was recorded.
        return jobs(job -> job.get("jobName").getAsString().equals(name)).get(0).get("price").getAsInt();
    }

    /**
     * Finds the job by its name, checks its family, the fixed user id patron-1234, its pages,
     * price and single copy, and checks that the stored PDF has that many pages.
     */
    private static void assertJob(String name, String family, int pages, int price) throws IOException {
        JsonObject job = jobs(j -> j.get("jobName").getAsString().equals(name)).get(0);
        assertEquals(family, job.get("printerFamily").getAsString());
        assertEquals("patron-1234", job.get("userId").getAsString());
        assertEquals(pages, job.get("pages").getAsInt());
        assertEquals(price, job.get("price").getAsInt());
        assertEquals(1, job.get("copies").getAsInt());
        // The server stores each job's PDF under jobs/, named by the job id.
        try (var pdf = Loader.loadPDF(JQE_DATA.resolve("jobs/" + job.get("jobId").getAsString() + ".pdf").toFile())) {
            assertEquals(pages, pdf.getNumberOfPages());
        }
    }

    /** The jobs the JQE stand-in received and kept, oldest first. */
    private static List<JsonObject> jobs(Predicate<JsonObject> filter) throws IOException {
        Path file = JQE_DATA.resolve("jobs.jsonl");
        // With no jobs.jsonl yet, this returns an empty list instead of failing on the missing
        // file.
        return !Files.exists(file) ? List.of()
                : Files.readAllLines(file).stream().map(RunningConnector::json).filter(filter).toList();
    }
}
