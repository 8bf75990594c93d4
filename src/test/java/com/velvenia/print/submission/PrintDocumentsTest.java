/*
 * Submits documents to the running connector and checks the jobs that the IPP test printer keeps,
 * reading them back with the connector's own IPP client through Get-Jobs and Get-Job-Attributes.
 * Each print test first notes the last job id and the number of CHANGE.DOCUMENT.STATE events sent
 * so far. It then looks only at jobs and events after those marks, so several tests can share one
 * connector and one printer. doc builds a document id from a number, submit builds the
 * SUBMIT.DOCUMENTS body, and awaitState polls the sent events until a matching state shows up or
 * WAIT runs out.
 */
package com.velvenia.print.submission;

import static com.velvenia.RunningConnector.CLOUD_DATA;
import static com.velvenia.RunningConnector.SPOOL;
import static com.velvenia.RunningConnector.json;
import static com.velvenia.RunningConnector.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.Types;
import com.velvenia.RunningConnector;
import com.velvenia.print.ipp.requests.OperationRequest;
import com.velvenia.print.ipp.transport.Client;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.postprocessing.PdfSplitter;
import com.velvenia.print.postprocessing.PrintOptions;
import com.velvenia.print.postprocessing.model.SplitFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okio.ByteString;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Printing on ippeveprinter through the running connector: SUBMIT.DOCUMENTS to the printed
 * jobs the printer keeps, the rules of the submission, the error ends, and ABORT.DOCUMENT.
 */
class PrintDocumentsTest {
    private static final String PDF_DEVICE = "d1000000-0000-4000-8000-000000000001";
    private static final String POSTSCRIPT_DEVICE = "d1000000-0000-4000-8000-000000000002";
    private static final String OVERRIDE_DEVICE = "d1000000-0000-4000-8000-000000000004";
    private static final String STOPPED_DEVICE = "d1000000-0000-4000-8000-000000000005";
    private static final Duration WAIT = Duration.ofSeconds(150);
    /**
     * Used only to read jobs back from the printer; the tests print through the connector.
     */
    private static final Client PRINTER = new Client(URI.create("ipp://localhost:" + RunningConnector.IPP_PORT + "/ipp/print"));
    private static RunningConnector running;

    @BeforeAll
    static void start() throws Exception {
        running = RunningConnector.get();
    }

    @Test
    void printsTwoDocumentsInOrderAsTheirTicketsAsk() throws Exception {
        // New jobs get ids above the current highest, so this is where this test's jobs begin.
        int firstJob = lastJobId() + 1;
        // Events before this count belong to earlier work, and awaitState skips them.
        int states = sent("CHANGE.DOCUMENT.STATE").size();
        var replies = submit(PDF_DEVICE, "two-documents", null, doc(1), doc(4));
        assertEquals("DOCUMENTS.SUBMITTED", replies.get(0).getAsJsonObject("meta").get("name").getAsString());
        for (String document : List.of(doc(1), doc(4))) {
            // For each document in turn, the connector must fetch it with GET.DOCUMENT and then
            // report QUEUED and DONE.
            RunningConnector.awaitSent("GET.DOCUMENT", body -> body.get("documentId").getAsString().equals(document), WAIT);
            awaitState(states, document, "QUEUED");
            awaitState(states, document, "DONE");
        }
        var jobs = jobs(firstJob);
        // Read in job-id order, the two jobs come out in the order they were submitted.
        assertEquals(List.of("Sample from a URL", "Second of two"), jobs.stream().map(job -> job.get("job-name")).toList());
        // media-col sizes are in hundredths of a millimetre, so 21000 × 29700 is A4 and the second
        // job's 21590 × 27940 is 215.9 × 279.4 mm.
        assertJob(jobs.get(0), "completed(9)", "1", "one-sided", "color", "x-dimension=21000, y-dimension=29700", "1..2", "application/pdf");
        assertJob(jobs.get(1), "completed(9)", "2", "two-sided-long-edge", "monochrome", "x-dimension=21590, y-dimension=27940", "1..2", "application/pdf");
    }

    @Test
    void aRepeatedKeyIsAnsweredButNotQueuedAgainAndBadRequestsAreNotQueued() throws Exception {
        int states = sent("CHANGE.DOCUMENT.STATE").size();
        // Document 5 always fails (the failing-documents test expects DOCUMENT_EXPIRED), so its
        // first submission ends in ERROR.
        submit(PDF_DEVICE, "repeated-key", null, doc(5));
        awaitState(states, doc(5), "ERROR");
        // Sends the same idempotency key again: the connector answers DOCUMENTS.SUBMITTED but does
        // not handle the documents again.
        var again = submit(PDF_DEVICE, "repeated-key", null, doc(5));
        // One settings entry for two documents is refused with OPERATION.UNSUCCESSFUL.
        var mismatched = submit(PDF_DEVICE, "mismatched-settings", "[{\"copies\": 2}]", doc(1), doc(4));
        // For an unknown device the connector sends no reply, so send returns an empty list.
        var unknownDevice = submit("d1000000-0000-4000-8000-0000000000ff", "unknown-device", null, doc(1));
        assertEquals("DOCUMENTS.SUBMITTED", again.get(0).getAsJsonObject("meta").get("name").getAsString());
        assertEquals("OPERATION.UNSUCCESSFUL", mismatched.get(0).getAsJsonObject("meta").get("name").getAsString());
        assertEquals(List.of(), unknownDevice);
        // Only the first submission was handled: its one state (expired before QUEUED), none for the others.
        var later = sent("CHANGE.DOCUMENT.STATE");
        // The filter drops events of other documents, so the only state left must belong to
        // document 5.
        assertEquals(List.of(doc(5)), later.subList(states, later.size()).stream()
                .map(event -> event.getAsJsonObject("body").get("documentId").getAsString())
                .filter(List.of(doc(1), doc(4), doc(5))::contains).toList());
    }

    @Test
    void printsEachSourceAndSettingAsAsked() throws Exception {
        int firstJob = lastJobId() + 1;
        int states = sent("CHANGE.DOCUMENT.STATE").size();
        // These are the files already uploaded for preprocessing. listFiles gives null if the
        // directory does not exist yet.
        File[] preprocessed = CLOUD_DATA.resolve("uploads/preprocess").toFile().listFiles();
        // By pdfFileId (decrypted), its title from sensitive data, converted to PostScript by Ghostscript.
        submit(POSTSCRIPT_DEVICE, "encrypted", null, doc(2));
        // This is the only submission here with extendedCompatibility, and the preprocess upload
        // count is expected to grow by exactly one.
        submit(PDF_DEVICE, "settings", "[{\"copies\": 3, \"pageRanges\": [{\"start\": 2, \"end\": 2}], \"extendedCompatibility\": true}]", doc(1));
        submit(OVERRIDE_DEVICE, "override", null, doc(10));
        submit(PDF_DEVICE, "twenty-five", null, doc(7));
        for (String document : List.of(doc(2), doc(1), doc(10), doc(7))) {
            awaitState(states, document, "DONE");
        }
        // The jobs are grouped by name because the four documents may finish in any order; the
        // 25-page document has three jobs under its one name.
        Map<String, List<Map<String, String>>> jobs = jobs(firstJob).stream().collect(Collectors.groupingBy(job -> job.get("job-name")));
        String a4 = "x-dimension=21000, y-dimension=29700";
        assertJob(jobs.get("Quarterly report (confidential).pdf").get(0), "completed(9)", "2", "two-sided-long-edge", "monochrome", a4, "1..2", "application/postscript");
        // The first four bytes "%!PS" show that the printer got PostScript.
        assertTrue(spooled(jobs.get("Quarterly report (confidential).pdf").get(0)).startsWith("%!PS"));
        assertJob(jobs.get("Sample from a URL").get(0), "completed(9)", "3", "one-sided", "color", a4, "1..1", "application/pdf");
        // Worked numbers: with 3 files before, 4 are expected; if the directory was missing,
        // listFiles gave null and exactly 1 is expected.
        assertEquals(preprocessed == null ? 1 : preprocessed.length + 1, CLOUD_DATA.resolve("uploads/preprocess").toFile().listFiles().length);
        assertJob(jobs.get("Format override").get(0), "completed(9)", "1", "one-sided", "color", a4, "1..2", "application/postscript");
        // The job is declared as application/postscript, yet the spooled bytes start with %PDF.
        assertTrue(spooled(jobs.get("Format override").get(0)).startsWith("%PDF"));
        // 25 pages in parts of 10 give three jobs of 10, 10 and 5 pages, each printing its own
        // part from page 1.
        assertEquals(List.of("1..10", "1..10", "1..5"), jobs.get("Twenty-five pages").stream().map(job -> job.get("page-ranges")).toList());
    }

    @Test
    void splitsDocumentsAtTheSameTimeEachIntoItsOwnParts() throws Exception {
        // A single splitter from the connector's injector is shared by all the threads below.
        PdfSplitter splitter = running.injector.getInstance(PdfSplitter.class);
        ByteString twentyFive = pdf(25), seven = pdf(7);
        var pool = Executors.newFixedThreadPool(4);
        try {
            // 40 tasks alternate between 25 pages in parts of 10 and 7 pages in parts of 3. Each
            // result is compared by its index, so any state leaking between concurrent splits
            // would show up as wrong part sizes (7 by 3 gives 3, 3, 1).
            var splits = IntStream.range(0, 40).mapToObj(i -> pool.submit(() -> splitter.split(i % 2 == 0 ? twentyFive : seven,
                    PrintOptions.builder().pagesPerPart(i % 2 == 0 ? 10 : 3).build()).parts().stream().map(SplitFile.Part::pages).toList())).toList();
            for (int i = 0; i < splits.size(); i++) {
                assertEquals(i % 2 == 0 ? List.of(10, 10, 5) : List.of(3, 3, 1), splits.get(i).get());
            }
        } finally {
            // shutdownNow runs in finally, so the pool's threads stop even when an assertion
            // fails.
            pool.shutdownNow();
        }
    }

    @Test
    void failingDocumentsEndInErrorWithTheirReason() throws Exception {
        int states = sent("CHANGE.DOCUMENT.STATE").size();
        submit(PDF_DEVICE, "expired", null, doc(5));
        submit(PDF_DEVICE, "not-a-pdf", null, doc(6));
        submit(PDF_DEVICE, "other-key", null, doc(8));
        submit(STOPPED_DEVICE, "stopped-printer", null, doc(9));
        // Each document fails in its own way, and the connector reports a distinct stateReason for
        // each one.
        assertEquals("DOCUMENT_EXPIRED", awaitState(states, doc(5), "ERROR").get("stateReason").getAsString());
        assertEquals("DOCUMENT_UNPRINTABLE", awaitState(states, doc(6), "ERROR").get("stateReason").getAsString());
        assertEquals("DECRYPTION_ERROR", awaitState(states, doc(8), "ERROR").get("stateReason").getAsString());
        assertEquals("PRINTER_OFFLINE", awaitState(states, doc(9), "ERROR").get("stateReason").getAsString());
    }

    @Test
    void abortCancelsThePrintingJobAndPrintsNoFurtherParts() throws Exception {
        int firstJob = lastJobId() + 1;
        int states = sent("CHANGE.DOCUMENT.STATE").size();
        submit(PDF_DEVICE, "abort", null, doc(7));
        Instant end = Instant.now().plus(WAIT);
        // Waits until the first job of the 25-page document shows up at the printer, so the abort
        // arrives while its parts are still being printed.
        while (jobs(firstJob).stream().noneMatch(job -> job.get("job-name").equals("Twenty-five pages"))) {
            assertTrue(Instant.now().isBefore(end), "no job of the long document");
            Thread.sleep(200);
        }
        // The final 0 in this send call, like the 1 used elsewhere, is the number of replies
        // expected; it is 0 here.
        running.send("ABORT.DOCUMENT", json("{\"documentId\": \"" + doc(7) + "\"}"), 0);
        awaitState(states, doc(7), "ABORTED");
        var jobs = jobs(firstJob).stream().filter(job -> job.get("job-name").equals("Twenty-five pages")).toList();
        // Only one job of the document exists, so no later part was sent, and that job was
        // canceled.
        assertEquals(1, jobs.size());
        assertEquals("canceled(7)", jobs.get(0).get("job-state"));
    }

    private static String doc(int number) {
        // %02d pads the number to two digits: doc(7) ends in 07, doc(10) in 10.
        return "a1000000-0000-4000-8000-0000000000%02d".formatted(number);
    }

    private static List<JsonObject> submit(String device, String key, String settings, String... documents) throws Exception {
        // Quotes each id and joins them with commas, so doc(1) and doc(4) become "…01", "…04"
        // inside the JSON array.
        String ids = "\"" + String.join("\", \"", documents) + "\"";
        // documentSettings is added as raw JSON only when settings is not null.
        return running.send("SUBMIT.DOCUMENTS", json("""
                {"deviceId": "%s", "documentIds": [%s], "idempotencyKey": "%s"%s}
                """.formatted(device, ids, key, settings == null ? "" : ", \"documentSettings\": " + settings)), 1);
    }

    /** The first CHANGE.DOCUMENT.STATE after the first `after` ones with this document and state; its body. */
    private static JsonObject awaitState(int after, String document, String state) throws Exception {
        // Re-reads all sent events every 200 ms and searches from index after onward, so earlier
        // matches are ignored. The test fails once WAIT has passed.
        Instant end = Instant.now().plus(WAIT);
        while (true) {
            var events = sent("CHANGE.DOCUMENT.STATE");
            var found = events.subList(after, events.size()).stream().map(event -> event.getAsJsonObject("body"))
                    .filter(body -> body.get("documentId").getAsString().equals(document) && body.get("state").getAsString().equals(state))
                    .findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            assertTrue(Instant.now().isBefore(end), "no " + state + " for " + document);
            Thread.sleep(200);
        }
    }

    private static void assertJob(Map<String, String> job, String state, String copies, String sides, String colour,
                                  String size, String pages, String format) {
        // The six attributes are compared as one list, so a failure shows all of them together.
        // The values are the comma-joined strings built by jobs.
        assertEquals(List.of(state, copies, sides, colour, pages, format), List.of(job.get("job-state"), job.get("copies"),
                job.get("sides"), job.get("print-color-mode"), job.get("page-ranges"), job.get("document-format-supplied")));
        // media-col is a collection turned into text, so the size is checked as a substring.
        assertTrue(job.get("media-col").contains(size), job.get("media-col"));
    }

    private static String spooled(Map<String, String> job) throws Exception {
        try (var files = Files.list(SPOOL)) {
            // Spool files start with the job id and a hyphen. The hyphen keeps job 1 from matching
            // a file of job 12.
            var file = files.filter(path -> path.getFileName().toString().startsWith(job.get("job-id") + "-")).findFirst().orElseThrow();
            // Only the first four bytes are kept, which is enough to tell %PDF from %!PS.
            return new String(Files.readAllBytes(file), 0, 4);
        }
    }

    private static ByteString pdf(int pages) throws Exception {
        // Builds an in-memory PDF of blank default-size pages. The try block closes both the
        // document and the stream.
        try (var document = new PDDocument(); var out = new ByteArrayOutputStream()) {
            IntStream.range(0, pages).forEach(page -> document.addPage(new PDPage()));
            document.save(out);
            return ByteString.of(out.toByteArray());
        }
    }

    /** The highest job id the printer keeps (its Get-Jobs answer starts with the newest job); 0 when none. */
    private static int lastJobId() {
        // Get-Jobs for all jobs, asking only for job-id. The first job-attributes group gives the
        // newest id, and orElse gives 0 when the printer has no jobs.
        return PRINTER.sendRequest(new Ipp<>(Operation.getJobs, response -> response.getValue(Tag.jobAttributes, Types.jobId).orElse(0),
                Types.whichJobs.of("all"), Types.requestedAttributes.of("job-id")));
    }

    /** The jobs from this id on, oldest first: each attribute by name, its values joined by commas. */
    private static List<Map<String, String>> jobs(int from) {
        List<Map<String, String>> jobs = new ArrayList<>();
        // Sends one Get-Job-Attributes request for each id from `from` up to the current highest,
        // both ends included. When `from` is above the highest, for example rangeClosed(5, 4), no
        // request is sent and the list is empty.
        IntStream.rangeClosed(from, lastJobId()).forEach(id -> jobs.add(PRINTER.sendRequest(new Ipp<>(Operation.getJobAttributes,
                response -> response.getAttributes(Tag.jobAttributes).stream()
                        .collect(Collectors.toMap(Attribute::getName, attribute -> String.join(",", attribute.strings()))),
                Types.jobId.of(id), Types.requestedAttributes.of("all")))));
        return jobs;
    }

    /**
     * A minimal OperationRequest that carries a fixed operation and converter and puts the given
     * attributes into the operation-attributes group.
     */
    private static final class Ipp<T> extends OperationRequest<T> {
        private final Operation operation;
        private final Function<Response, T> converter;

        Ipp(Operation operation, Function<Response, T> converter, Attribute<?>... attributes) {
            this.operation = operation;
            this.converter = converter;
            addAttributes(Tag.operationAttributes, attributes);
        }

        @Override
        public Operation getOperation() {
            return operation;
        }

        @Override
        public Function<Response, T> getResponseConverter() {
            return converter;
        }
    }
}
