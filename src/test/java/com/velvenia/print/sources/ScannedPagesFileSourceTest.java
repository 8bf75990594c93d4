/*
 * Scans a duplex copy on the eSCL device under a lock, then writes a cloud document whose ticket
 * asks for side 2 and then side 1 at A4, submits it, and checks the spooled PDF. That PDF must
 * have two A4 pages in the asked order. The lock is held from before the scan until printing is
 * done, and it is released in finally. The scan helpers come from ScanNextPagesTaskTest.
 */
package com.velvenia.print.sources;

import static com.velvenia.RunningConnector.CLOUD_DATA;
import static com.velvenia.RunningConnector.SPOOL;
import static com.velvenia.RunningConnector.awaitSent;
import static com.velvenia.RunningConnector.json;
import static com.velvenia.scan.task.ScanNextPagesTaskTest.ESCL_DEVICE;
import static com.velvenia.scan.task.ScanNextPagesTaskTest.jobStates;
import static com.velvenia.scan.task.ScanNextPagesTaskTest.lock;
import static com.velvenia.scan.task.ScanNextPagesTaskTest.next;
import static com.velvenia.scan.task.ScanNextPagesTaskTest.scan;
import static com.velvenia.scan.task.ScanNextPagesTaskTest.unlock;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvenia.RunningConnector;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

/** SUBMIT.DOCUMENTS for a scanned copy prints its kept pages as one PDF under the scan's lock. */
class ScannedPagesFileSourceTest {

    @Test
    void printsTheKeptPagesOfTheRangesAsOnePdfAtThePaperFormat() throws Exception {
        RunningConnector running = RunningConnector.get();
        // The same lock id goes to next and into the document's JSON, so the print runs under the
        // scan's lock.
        String lockId = lock(ESCL_DEVICE);
        try {
            String scan = scan(ESCL_DEVICE, "COPY", "FEEDER_DUPLEX");
            next(scan, lockId);
            // The scan's single job must be DONE before a document refers to it.
            assertEquals(List.of("DONE"), jobStates(scan, 1));
            String documentId = UUID.randomUUID().toString();
            // The first eight characters of a random id make the title unique, so the spooled file
            // can be found by its name below.
            String title = "copy " + documentId.substring(0, 8);
            // Written directly into the cloud data's documents directory. The ticket gives 210000
            // × 297000 microns, which is A4, and its interval list puts page 2 before page 1.
            Files.writeString(CLOUD_DATA.resolve("documents/" + documentId + ".json"), """
                    {"deviceId": "%s", "title": "%s", "scanId": "%s", "lockId": "%s",
                     "ticket": {"print": {"color": {"type": 0}, "duplex": {"type": 0}, "copies": {"copies": 1},
                       "media_size": {"width_microns": 210000, "height_microns": 297000},
                       "page_range": {"interval": [{"start": 2, "end": 2}, {"start": 1, "end": 1}]}}}}
                    """.formatted(ESCL_DEVICE, title, scan, lockId));
            running.send("SUBMIT.DOCUMENTS", json("{\"deviceId\": \"" + ESCL_DEVICE + "\", \"documentIds\": [\"" + documentId
                    + "\"], \"idempotencyKey\": \"" + documentId + "\"}"), 1);
            awaitSent("CHANGE.DOCUMENT.STATE", body -> body.toString().contains(documentId) && body.toString().contains("DONE"), Duration.ofSeconds(60));

            // The spool file's name ends with the title, with spaces turned into underscores,
            // followed by .pdf.
            File printed = Files.list(SPOOL).filter(file -> file.toString().endsWith(title.replace(' ', '_') + ".pdf")).findFirst().orElseThrow().toFile();
            try (var pdf = Loader.loadPDF(printed)) {
                assertEquals(2, pdf.getNumberOfPages());
                for (int page = 0; page < 2; page++) {
                    var box = pdf.getPage(page).getMediaBox();
                    // A4 in points is 210 / 25.4 × 72 ≈ 595.3, rounded to 595, by 297 / 25.4 × 72
                    // ≈ 841.9, rounded to 842.
                    assertEquals(List.of(595, 842), List.of(Math.round(box.getWidth()), Math.round(box.getHeight())));
                    // Side 2 then side 1: the second bar is there on the first printed page only.
                    var image = new PDFRenderer(pdf).renderImageWithDPI(page, 30);
                    // Shifting right by 8 and masking with 255 gives the pixel's green channel,
                    // and a value below 128 counts as dark. At 30 DPI the sampled pixel lies on
                    // the bar, which must be dark on page 0 only.
                    assertEquals(page == 0, (image.getRGB(65, 25) >> 8 & 255) < 128);
                }
            }
        } finally {
            // Released in finally, so a failed assertion does not leave the device locked for the
            // tests that come after.
            unlock(ESCL_DEVICE, lockId);
        }
    }
}
