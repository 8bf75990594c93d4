/*
 * Tests SCAN.NEXT.PAGES end to end through the shared running connector, then calls
 * ScanNextPagesTask.retrieveScannedPages directly with an in-memory scanner to pin the rotation
 * and crop rules. Each end-to-end test locks a device and writes a scan record into the cloud data
 * with scan. It then sends next, polls jobStates for job-state events, and unlocks in finally.
 * Results are checked through the events the connector sent, the page files it wrote and the
 * scanner's request record. Page images are judged by sampled pixels: the red square, no dark band
 * at either edge, and the count of dark bars.
 */
package com.velvenia.scan.task;

import static com.velvenia.RunningConnector.CLOUD_DATA;
import static com.velvenia.RunningConnector.ESCL_DATA;
import static com.velvenia.RunningConnector.json;
import static com.velvenia.RunningConnector.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.RunningConnector;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.DeviceSettings.Scanner.Source;
import com.velvenia.scan.Scan;
import com.velvenia.scanner.InputSource;
import com.velvenia.scanner.PaperFormat;
import com.velvenia.scanner.Resolution;
import com.velvenia.scanner.ScanJob;
import com.velvenia.scanner.Scanner;
import com.velvenia.utils.AutoCloseableIterator;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SCAN.NEXT.PAGES on the eSCL and Kyocera scanner stand-ins (stubs/escl-scanner,
 * stubs/kyocera-scanner), its error paths, and the rotation and crop rules. The stand-ins deliver
 * A4 at 300 dpi with a 71 px band past the paper's right edge, feeder fronts upside down; each page
 * has a red square at its top left and one black bar per side number.
 */
public class ScanNextPagesTaskTest {
    public static final String ESCL_DEVICE = "d1000000-0000-4000-8000-000000000001";
    private static final String KYOCERA_DEVICE = "d4000000-0000-4000-8000-000000000001";
    /**
     * Path.of throws when APPLICATION_DIRECTORY is unset, so the class fails to load without it.
     * Kept pages land under SCANS as <scanId>/<page>.jpg.
     */
    private static final Path SCANS = Path.of(System.getenv("APPLICATION_DIRECTORY"), "scans");
    private static final Duration WAIT = Duration.ofSeconds(30);
    /**
     * Set once in start and shared by every test, so the tests run against one connector and its
     * recorded events.
     */
    private static RunningConnector running;

    @BeforeAll
    static void start() throws Exception {
        running = RunningConnector.get();
    }

    @Test
    void copiesFromTheFlatbedAndTheDuplexFeederAndNumbersFurtherPagesOn() throws Exception {
        String lockId = lock(ESCL_DEVICE);
        try {
            // Both scans are created up front and then run one after the other under the same
            // lock.
            String flatbed = scan(ESCL_DEVICE, "COPY", "FLATBED");
            String duplex = scan(ESCL_DEVICE, "COPY", "FEEDER_DUPLEX");
            assertEquals("SCAN.NEXT.PAGES.ACCEPTED", next(flatbed, lockId));
            assertEquals(List.of("DONE"), jobStates(flatbed, 1));
            // Each next on the duplex feeder yields one more job. Page numbers continue from the
            // first job rather than restarting, so two jobs of two sheets each give pages 1 to 4.
            next(duplex, lockId);
            assertEquals(List.of("DONE"), jobStates(duplex, 1));
            next(duplex, lockId);
            assertEquals(List.of("DONE", "DONE"), jobStates(duplex, 2));

            assertEquals(List.of(1, 2, 3, 4), pageNumbers(duplex, "DONE"));
            for (int page = 1; page <= 4; page++) {
                // 2 - page % 2 gives 1 bar on odd pages and 2 on even ones: page 3 gives 2 - 1 =
                // 1, page 4 gives 2 - 0 = 2. Fronts and backs must alternate in order.
                assertUpright(SCANS.resolve(duplex + "/" + page + ".jpg"), 2480, 2 - page % 2);
                // The preview may not exist yet when the job state is reported, so awaitFile polls
                // for it.
                awaitFile(CLOUD_DATA.resolve("uploads/previews/" + previewId(duplex) + "/" + page + ".jpg"));
            }
            assertUpright(SCANS.resolve(flatbed + "/1.jpg"), 2480, 1);
            // Must come after the jobs are reported: every job the scanner created has to have
            // been deleted by then.
            assertEveryScannerJobDeleted();
        } finally {
            unlock(ESCL_DEVICE, lockId);
        }
    }

    @Test
    void uploadsEachPageOfAScanToEmailToItsPagedFile() throws Exception {
        String lockId = lock(ESCL_DEVICE);
        try {
            String scan = scan(ESCL_DEVICE, "SCAN_TO_EMAIL", "FEEDER");
            assertEquals("SCAN.NEXT.PAGES.ACCEPTED", next(scan, lockId));
            assertEquals(List.of("DONE"), jobStates(scan, 1));
            String pagedFileId = readScan(scan).get("pagedFileId").getAsString();
            // A scan-to-email page goes to the paged file in the cloud data and, as the next line
            // checks, leaves no folder under SCANS.
            assertUpright(CLOUD_DATA.resolve("uploads/files/paged-files/" + pagedFileId + "/pages/1.jpg"), 2480, 1);
            assertTrue(Files.notExists(SCANS.resolve(scan)));
        } finally {
            unlock(ESCL_DEVICE, lockId);
        }
    }

    @Test
    void copiesFromTheKyoceraScanner() throws Exception {
        String lockId = lock(KYOCERA_DEVICE);
        try {
            String scan = scan(KYOCERA_DEVICE, "COPY", "FLATBED");
            assertEquals("SCAN.NEXT.PAGES.ACCEPTED", next(scan, lockId));
            assertEquals(List.of("DONE"), jobStates(scan, 1));
            assertUpright(SCANS.resolve(scan + "/1.jpg"), 2480, 1);
            String record = Files.readString(RunningConnector.KYOCERA_DATA.resolve("record.jsonl"));
            // The scanner's own record must show the A4R size it was sent and a closed job.
            assertTrue(record.contains("\"size\":\"A4R\"") && record.contains("\"closed\":true"));
        } finally {
            unlock(KYOCERA_DEVICE, lockId);
        }
    }

    @Test
    void refusesAWrongLockAndADownScannerAndEndsABrokenOrAnUnfinishedJobInError() throws Exception {
        String lockId = lock(ESCL_DEVICE);
        Path settings = ESCL_DATA.resolve("scanner.json");
        String scanner = Files.readString(settings);
        try {
            String scan = scan(ESCL_DEVICE, "COPY", "FEEDER_DUPLEX");
            // A lock id that was never taken is refused before any scanner work, and so is a
            // scanner marked down.
            assertEquals("OPERATION.UNSUCCESSFUL", next(scan, UUID.randomUUID().toString()));
            // The settings are edited by plain text replacement, so scanner.json must contain
            // "down": false and "brokenPage": 0 exactly as written.
            Files.writeString(settings, scanner.replace("\"down\": false", "\"down\": true"));
            assertEquals("OPERATION.UNSUCCESSFUL", next(scan, lockId));

            // Replacing on the original text also sets down back to false. brokenPage 2 makes the
            // second side fail, so the job ends in ERROR with only page 1 DONE, and its scanner
            // job is still deleted.
            Files.writeString(settings, scanner.replace("\"brokenPage\": 0", "\"brokenPage\": 2"));
            next(scan, lockId);
            assertEquals(List.of("ERROR"), jobStates(scan, 1));
            assertEquals(List.of(1), pageNumbers(scan, "DONE"));
            assertEveryScannerJobDeleted();

            // A job the cloud still has IN_PROGRESS (the connector stopped during it, say) is ended
            // as ERROR before the next one starts.
            Files.createDirectories(CLOUD_DATA.resolve("scan-states"));
            // The cloud state says one page was done and the last job is IN_PROGRESS. next first
            // closes that job as ERROR and then runs a new job whose two sides become pages 2 and
            // 3, giving ERROR, ERROR, DONE.
            Files.writeString(CLOUD_DATA.resolve("scan-states/" + scan + ".json"), "{\"pages\": 1, \"lastScanJobState\": \"IN_PROGRESS\"}");
            Files.writeString(settings, scanner);
            next(scan, lockId);
            assertEquals(List.of("ERROR", "ERROR", "DONE"), jobStates(scan, 3));
            assertEquals(List.of(1, 2, 3), pageNumbers(scan, "DONE"));
        } finally {
            // The settings are restored even on failure, so later tests see the scanner unchanged.
            Files.writeString(settings, scanner);
            unlock(ESCL_DEVICE, lockId);
        }
    }

    @Test
    void turnsEachPageUprightAndCropsItToThePaperFormat() throws Exception {
        // The task and the device settings come from the running connector's injector, so the
        // flatbed and feeder paper formats are the ones the connector itself uses.
        var task = running.injector.getInstance(ScanNextPagesTask.class);
        var sources = running.injector.getInstance(DeviceRegistry.class).getDeviceSettings(new DeviceId(ESCL_DEVICE)).getScanner().getSources();
        var flatbed = sources.get(Source.flatbed).getPaperFormats().get(PaperFormat.A4); // 0°
        var feeder = sources.get(Source.feeder).getPaperFormats().get(PaperFormat.A4); // 180°, even duplex pages turned back
        // At 30 dpi A4 is 248 x 351 px, and 3 mm is 4 px. A landscape page is turned a further 90°;
        // a band wider than 3 mm past the paper is cropped off (the flatbed keeps the left edge; the
        // duplex feeder the right on odd pages, the left on even ones); a narrower one is kept.
        record Case(InputSource source, int expectedWidth, byte[]... pages) {}
        // Traced: page(12, 0) is 260 px wide, and its 12 px band is wider than 4 px, so it is
        // cropped to 248. page(4, 0) is 252 px wide, and its 4 px band is kept, so the result
        // stays 252. page(0, 1) is a landscape image turned back to 248 x 351. The feeder case
        // feeds an upside-down front and then an upright back.
        for (Case c : List.of(
                new Case(InputSource.FLATBED, 248, page(0, 1)),
                new Case(InputSource.FLATBED, 248, page(12, 0)),
                new Case(InputSource.FLATBED, 252, page(4, 0)),
                new Case(InputSource.FEEDER_DUPLEX, 248, page(12, 2), page(12, 0)))) {
            // The in-memory scanner ignores the settings, so only the page bytes and the paper
            // format passed below shape the result.
            var scan = new Scan(UUID.randomUUID(), new DeviceId(ESCL_DEVICE), Scan.Type.COPY, c.source(), Resolution.of(30),
                    PaperFormat.A4, UUID.randomUUID(), null);
            // Calling the task directly skips locking and cloud events, but the pages are still
            // written under SCANS by scan id.
            task.retrieveScannedPages(scanner(c.pages()), scan, () -> "job", c.source() == InputSource.FLATBED ? flatbed : feeder);
            for (int page = 1; page <= c.pages().length; page++) {
                BufferedImage image = ImageIO.read(SCANS.resolve(scan.getScanId() + "/" + page + ".jpg").toFile());
                assertEquals(List.of(c.expectedWidth(), 351), List.of(image.getWidth(), image.getHeight()), c.source() + " page " + page);
                // (30, 30) lies inside the 10 to 60 px red square. (1, 175) and (240, 175) sample
                // both edges at mid height. In the 252 px case, the kept band sits at x 248 to
                // 251, so it lies past the sample at 240.
                assertTrue(isRed(image.getRGB(30, 30)) && !isDark(image.getRGB(1, 175)) && !isDark(image.getRGB(240, 175)), c.source() + " page " + page);
            }
        }
    }

    // An upright A4 page at 30 dpi with a red square at its top left, turned `quarterTurns` times
    // 90° counter-clockwise, with a dark band `band` px wide on the right of the image.
    private static byte[] page(int band, int quarterTurns) throws IOException {
        var paper = new BufferedImage(248, 351, BufferedImage.TYPE_INT_RGB);
        var g = paper.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 248, 351);
        g.setColor(Color.RED);
        g.fillRect(10, 10, 50, 50);
        boolean landscape = quarterTurns % 2 == 1;
        // The canvas swaps width and height for landscape and adds the band to the width. It is
        // filled dark grey, so any part the paper does not cover reads as band.
        var image = new BufferedImage((landscape ? 351 : 248) + band, landscape ? 248 : 351, BufferedImage.TYPE_INT_RGB);
        var out = image.createGraphics();
        out.setColor(Color.DARK_GRAY);
        out.fillRect(0, 0, image.getWidth(), image.getHeight());
        var turn = new AffineTransform();
        // The transform centres the paper in the area left of the band, rotates it by quarter
        // turns, and shifts it back by half its size. 124 and 175.5 are half of 248 and 351, so
        // the band always stays on the right.
        turn.translate((image.getWidth() - band) / 2.0, image.getHeight() / 2.0);
        turn.quadrantRotate(-quarterTurns);
        turn.translate(-124, -175.5);
        out.drawImage(paper, turn, null);
        var jpeg = new ByteArrayOutputStream();
        // JPEG is lossy, so the checks use thresholds in isRed and isDark rather than exact
        // colours.
        ImageIO.write(image, "jpeg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * The scanner reports fixed capabilities and a fixed job, whatever settings it is given. Its
     * images come back in the given order, and delete and close do nothing.
     */
    private static Scanner scanner(byte[]... pages) {
        return new Scanner() {
            public com.velvenia.scanner.ScannerCapabilities getCapabilities() {
                return () -> "in memory";
            }

            public ScanJob createScanJob(com.velvenia.scanner.ScanSettings settings) {
                return () -> "job";
            }

            public AutoCloseableIterator<InputStream> getImageIterator(ScanJob job) {
                // A fresh ByteArrayInputStream is created for each page as the iterator advances.
                Iterator<InputStream> images = List.of(pages).stream().map(p -> (InputStream) new ByteArrayInputStream(p)).iterator();
                return new AutoCloseableIterator<>() {
                    public boolean hasNext() {
                        return images.hasNext();
                    }

                    public InputStream next() {
                        return images.next();
                    }

                    public void close() {
                    }
                };
            }

            public void deleteJob(ScanJob job) {
            }
        };
    }

    /** A kept or uploaded page: its size, the red square at its top left, no band, `bars` bars. */
    public static void assertUpright(Path file, int width, int bars) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        // 3508 and 2480 are A4's long and short sides at 300 dpi. The width is passed in, so a
        // page with a kept band would fail here.
        assertEquals(List.of(width, 3508), List.of(image.getWidth(), image.getHeight()), file.toString());
        assertTrue(isRed(image.getRGB(250, 250)), file + " is not upright");
        assertTrue(!isDark(image.getRGB(10, 1750)) && !isDark(image.getRGB(image.getWidth() - 10, 1750)), file + " has the band");
        // Only x 530 and x 650 on row 250 are sampled, so at most two bars can be counted.
        assertEquals(bars, IntStream.of(530, 650).filter(x -> isDark(image.getRGB(x, 250))).count(), file + " bars");
    }

    private static boolean isRed(int rgb) {
        // Blue is ignored, so any colour with red above 180 and green below 80 counts as red.
        return (rgb >> 16 & 255) > 180 && (rgb >> 8 & 255) < 80;
    }

    private static boolean isDark(int rgb) {
        // Only green is tested, so a red pixel also counts as dark. The dark checks therefore
        // sample away from the red square.
        return (rgb >> 8 & 255) < 128;
    }

    public static String lock(String deviceId) throws Exception {
        String lockId = UUID.randomUUID().toString();
        // Fails unless the first reply is DEVICE.LOCK. The random lock id is returned for next and
        // unlock.
        assertEquals("DEVICE.LOCK", reply("LOCK.DEVICE", json("{\"deviceId\": \"" + deviceId + "\", \"lockId\": \"" + lockId + "\"}"), 1));
        return lockId;
    }

    public static void unlock(String deviceId, String lockId) throws Exception {
        // The reply's name is not checked, so unlocking an unheld lock does not fail the test.
        reply("UNLOCK.DEVICE", json("{\"deviceId\": \"" + deviceId + "\", \"lockId\": \"" + lockId + "\"}"), 1);
    }

    /** A new scan in the cloud stand-in's data; returns its id. */
    public static String scan(String deviceId, String type, String inputSource) throws IOException {
        String id = UUID.randomUUID().toString();
        // Resolution and paper format are fixed at 300 and A4, and the preview and paged-file ids
        // are new random UUIDs.
        Files.writeString(CLOUD_DATA.resolve("scans/" + id + ".json"), """
                {"scanId": "%s", "deviceId": "%s", "type": "%s", "inputSource": "%s", "resolution": 300,
                 "paperFormat": "A4", "previewId": "%s", "pagedFileId": "%s"}""".formatted(id, deviceId, type, inputSource, UUID.randomUUID(), UUID.randomUUID()));
        return id;
    }

    public static String next(String scanId, String lockId) throws Exception {
        // Returns the name of the first reply, such as SCAN.NEXT.PAGES.ACCEPTED or
        // OPERATION.UNSUCCESSFUL. Page results are read afterwards by polling.
        return reply("SCAN.NEXT.PAGES", json("{\"scanId\": \"" + scanId + "\", \"lockId\": \"" + lockId + "\"}"), 2);
    }

    /** The states of the scan's jobs, once `count` have been reported. */
    public static List<String> jobStates(String scanId, int count) throws Exception {
        // Polls every 200 ms until count states have arrived or WAIT has passed. On timeout it
        // returns whatever states it saw, so the caller's assertEquals shows the shortfall.
        for (Instant end = Instant.now().plus(WAIT); bodies("UPDATE.SCAN.JOB.STATE", scanId).size() < count && Instant.now().isBefore(end); ) {
            Thread.sleep(200);
        }
        return bodies("UPDATE.SCAN.JOB.STATE", scanId).stream().map(body -> body.get("state").getAsString()).toList();
    }

    private static List<Integer> pageNumbers(String scanId, String state) throws IOException {
        // Duplicate page numbers are kept and then sorted, so a page reported twice would show up
        // in the comparison.
        return bodies("SET.SCAN.PAGE.STATE", scanId).stream().filter(body -> body.get("state").getAsString().equals(state))
                .map(body -> body.get("pageNumber").getAsInt()).sorted().toList();
    }

    private static List<JsonObject> bodies(String name, String scanId) throws IOException {
        return sent(name).stream().map(event -> event.getAsJsonObject("body"))
                .filter(body -> body.get("scanId").getAsString().equals(scanId)).toList();
    }

    private static JsonObject readScan(String scanId) throws IOException {
        return json(Files.readString(CLOUD_DATA.resolve("scans/" + scanId + ".json")));
    }

    private static String previewId(String scanId) throws IOException {
        return readScan(scanId).get("previewId").getAsString();
    }

    private static void assertEveryScannerJobDeleted() throws IOException {
        List<JsonObject> record = Files.readAllLines(ESCL_DATA.resolve("record.jsonl")).stream().map(RunningConnector::json).toList();
        // The job values of responses with status 201 must equal those of DELETE requests in the
        // same order. Each created job must be deleted, in the order the jobs were created.
        assertEquals(record.stream().filter(e -> e.get("status").getAsInt() == 201).map(e -> e.get("job")).toList(),
                record.stream().filter(e -> e.get("method").getAsString().equals("DELETE")).map(e -> e.get("job")).toList());
    }

    private static void awaitFile(Path file) throws InterruptedException {
        // Waits at most 50 × 100 ms, that is 5 s.
        for (int i = 0; i < 50 && Files.notExists(file); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(file), file.toString());
    }

    private static String reply(String name, JsonObject body, int wait) throws Exception {
        return running.send(name, body, wait).get(0).getAsJsonObject("meta").get("name").getAsString();
    }
}
