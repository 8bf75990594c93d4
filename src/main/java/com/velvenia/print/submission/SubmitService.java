/*
 * Each call of submitDocumentParts registers a Printing record under the document id, prints
 * through printParts, publishes the resulting state and removes the record when it ends. abort,
 * called from another thread, finds that record, sets its flag and cancels the job named in it.
 * printParts resumes from the task's partsDone in PrintProgressRegistry, submits one part at a
 * time and blocks in awaitJob until that job ends. It records the job id while a part prints and
 * advances partsDone only after the job reports DONE. A DocumentFailedException carries its own
 * reason, and any other exception gets one from DocumentStateReason.fromThrowable.
 */
package com.velvenia.print.submission;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.PrinterCapabilityRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.Event;
import com.velvenia.event.ServerTime;
import com.velvenia.event.service.DocumentService;
import com.velvenia.logging.Log;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.DocumentState;
import com.velvenia.print.DocumentStateReason;
import com.velvenia.print.Expiration;
import com.velvenia.print.PrintJobRequestAdapter;
import com.velvenia.print.PrintJobRequestWithMedia;
import com.velvenia.print.envisionwarejqe.EnvisionwareJqePrinter;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.media.MediaWithData;
import com.velvenia.print.models.MimeType;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.print.repositories.DocumentPartsRepository;
import com.velvenia.registry.PrintProgressRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Prints one document: prepares its file, submits each part to the printer in turn, waits for
 * each job to end and reports the document's states (IN_PROGRESS, then DONE, ABORTED or ERROR
 * with a reason). Failures end only this document.
 */
@Singleton
public class SubmitService {
    /**
     * The requesting user name of IPP jobs; CancelJobRequest cancels as the same user.
     */
    private static final String DEFAULT_USERNAME = "PrintClient";

    private final DocumentPartsRepository documentPartsRepository;
    private final PrintJobRequestAdapter printJobRequestAdapter;
    private final PrinterCapabilityRegistry capabilityRegistry;
    private final DeviceRegistry deviceRegistry;
    private final DocumentService documentService;
    private final PrintProgressRegistry printProgressRegistry;
    /**
     * State shared between the printing thread and abort callers, keyed by document id; an entry
     * exists only while submitDocumentParts runs for that document.
     */
    private final Map<UUID, Printing> printing = new ConcurrentHashMap<>();

    @Inject
    public SubmitService(DocumentPartsRepository documentPartsRepository,
                         PrintJobRequestAdapter printJobRequestAdapter,
                         PrinterCapabilityRegistry capabilityRegistry,
                         DeviceRegistry deviceRegistry,
                         DocumentService documentService,
                         PrintProgressRegistry printProgressRegistry) {
        this.documentPartsRepository = documentPartsRepository;
        this.printJobRequestAdapter = printJobRequestAdapter;
        this.capabilityRegistry = capabilityRegistry;
        this.deviceRegistry = deviceRegistry;
        this.documentService = documentService;
        this.printProgressRegistry = printProgressRegistry;
    }

    /**
     * Resumes after the parts already done for this task. The timestamp is when the request was
     * received.
     */
    public void submitDocumentParts(Event event, Instant timestamp, UUID taskId, PhysicalDevice device, Document document,
                                    @Nullable String envisionwareUserId, @Nullable DocumentSettings documentSettings) {
        UUID documentId = document.documentId();
        // Registered before any preparation, so abort can reach the document from its first step,
        // even before a job exists.
        Printing current = new Printing();
        printing.put(documentId, current);
        try {
            DocumentState state = printParts(event, taskId, device, document, envisionwareUserId, documentSettings, current);
            // Only DONE or ABORTED reach here; IN_PROGRESS was already published inside
            // printParts, and every failure takes one of the catches.
            documentService.publishStateChange(event, documentId, state);
            // For example, a request received 150 seconds before this line logs
            // secondsSinceRequest 150, so the figure includes the time spent waiting before
            // printing started.
            Log.info("document_printed", kv("documentId", documentId), kv("state", state.name()),
                    kv("secondsSinceRequest", Duration.between(timestamp, ServerTime.now()).toSeconds()));
        } catch (DocumentFailedException e) {
            // The message is the comma-joined IPP reasons, or empty when the document had expired.
            Log.error("document_failed", kv("documentId", documentId), kv("reason", e.reason.name()), kv("ippReasons", e.getMessage()));
            documentService.publishStateChangeWithReason(event, documentId, DocumentState.ERROR, e.reason);
        } catch (Exception e) {
            // The interrupt status is already cleared once InterruptedException has been thrown,
            // so it is set again for the code that runs this thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // fromThrowable may give null, and the ERROR state is then published with a null
            // reason.
            DocumentStateReason reason = DocumentStateReason.fromThrowable(e);
            Log.error(e, "document_failed", kv("documentId", documentId), kv("reason", reason == null ? null : reason.name()));
            documentService.publishStateChangeWithReason(event, documentId, DocumentState.ERROR, reason);
        } finally {
            // Removing the entry makes a later abort return false instead of cancelling a job that
            // has already ended.
            printing.remove(documentId);
        }
    }

    /**
     * Cancels the job of the document being printed and keeps its further parts from being
     * printed. Returns false when the document is not being printed.
     */
    public boolean abort(UUID documentId) throws OperationFailedException, ConnectionException {
        Printing current = printing.get(documentId);
        if (current == null) {
            return false;
        }
        // The flag is set first: with no running job, printParts stops before the next part, and
        // awaitJob checks it again after publishing its job.
        current.aborted = true;
        // Read once into a local, because the printing thread may set the field to null at any
        // moment.
        RunningJob running = current.running;
        if (running != null) {
            // The printing thread stays blocked in awaitJob until the job's status stream ends and
            // then acts on the final status.
            running.printer().cancelJob(running.job());
        }
        return true;
    }

    private DocumentState printParts(Event event, UUID taskId, PhysicalDevice device, Document document,
                                     @Nullable String envisionwareUserId, @Nullable DocumentSettings documentSettings,
                                     Printing current) throws Exception {
        // Checked before any file work, so an expired document fails at once with
        // DOCUMENT_EXPIRED.
        if (Expiration.isExpired(document)) {
            throw new DocumentFailedException(DocumentStateReason.DOCUMENT_EXPIRED, "");
        }
        // This IllegalStateException goes to the general catch, where fromThrowable picks the
        // reason.
        Printer printer = device.getPrinterForDocument(document)
                .orElseThrow(() -> new IllegalStateException("No printer for document on " + device.getPrinterUri()));
        // An EnvisionWare job is priced as a whole and takes a single copy: no splitting, copies in the PDF.
        boolean envisionware = printer instanceof EnvisionwareJqePrinter;
        SplitFile file = documentPartsRepository.getPreprocessedFile(document, !envisionware, documentSettings);
        MimeType mimeType = deviceRegistry.getMimeType(document.deviceId());
        MimeType ippDocumentFormatOverride = deviceRegistry.getIppDocumentFormatOverride(document.deviceId());
        String username = envisionwareUserId == null ? DEFAULT_USERNAME : envisionwareUserId;
        PrinterCapabilities capabilities = capabilityRegistry.getPrinterCapabilities(printer);

        // Published only after all preparation has succeeded, so a document that fails earlier
        // goes straight to ERROR.
        documentService.publishStateChange(event, document.documentId(), DocumentState.IN_PROGRESS);
        // Read once per call; a task that runs again starts at its first unfinished part. With 5
        // parts and partsDone 2, indexes 2 to 4 print, logged as parts 3 to 5.
        PrintProgressRegistry.Status progress = printProgressRegistry.getStatus(taskId);
        for (int part = progress.partsDone; part < file.parts().size(); part++) {
            // Checked before each part, so an abort between jobs keeps the remaining parts from
            // being submitted.
            if (current.aborted) {
                return DocumentState.ABORTED;
            }
            PrintJobRequestWithMedia request = printJobRequestAdapter.adaptDocument(document, file.parts().get(part),
                    file.shouldScale(), mimeType, ippDocumentFormatOverride, username, envisionware, documentSettings);
            PrintJobStatus status;
            // The media stays open until awaitJob returns, that is until the printer has finished
            // the job.
            try (MediaWithData ignored = request.media()) {
                PrintJob job = printer.submitJob(request.request(), capabilities);
                Log.info("print_job_submitted", kv("documentId", document.documentId()), kv("jobId", job.jobId()),
                        kv("part", part + 1), kv("parts", file.parts().size()));
                // partsDone stays at this part's index while the job id is stored, so a rerun of
                // the task prints this part again.
                setProgress(taskId, progress, part, Optional.of(job.jobId()));
                status = awaitJob(document.documentId(), printer, job, current);
            }
            switch (status.status()) {
                // Only a DONE job moves partsDone past this part, and it clears the job id.
                case DONE -> setProgress(taskId, progress, part + 1, Optional.empty());
                // The remaining parts are not printed.
                case CANCELED -> {
                    return DocumentState.ABORTED;
                }
                // Any other terminal status fails the document, with PRINTER_FAILURE when the IPP
                // reasons map to no known reason.
                default -> {
                    DocumentStateReason reason = DocumentStateReason.fromIppReasons(status.reasons());
                    throw new DocumentFailedException(reason == null ? DocumentStateReason.PRINTER_FAILURE : reason,
                            String.join(",", status.reasons()));
                }
            }
        }
        // Also reached at once when partsDone already covers every part.
        return DocumentState.DONE;
    }

    /**
     * Blocks until the job reaches a terminal state, which it returns.
     */
    private PrintJobStatus awaitJob(UUID documentId, Printer printer, PrintJob job, Printing current) throws Exception {
        // Publishing the job before checking the flag closes a gap, because abort sets the flag
        // before it reads running: either abort finds this job or this check sees the flag, so the
        // job is still cancelled.
        current.running = new RunningJob(printer, job);
        try {
            if (current.aborted) {
                printer.cancelJob(job);
            }
            // blockingLast waits for the status stream to complete and returns its last status.
            return printer.getJobStatus$(job)
                    .doOnNext(status -> Log.debug("Job %s of document %s: %s", job.jobId(), documentId, status))
                    .blockingLast();
        } finally {
            // Cleared so that a later abort does not cancel a job that has already ended.
            current.running = null;
        }
    }

    /**
     * documentsDone is copied unchanged; only this document's part count and job change.
     */
    private void setProgress(UUID taskId, PrintProgressRegistry.Status progress, int partsDone, Optional<String> job) {
        printProgressRegistry.setStatus(taskId, PrintProgressRegistry.Status.builder()
                .documentsDone(progress.documentsDone).partsDone(partsDone).currentPrintJob(job).build());
    }

    private record RunningJob(Printer printer, PrintJob job) {
    }

    /**
     * A document being printed: whether it was aborted, and its job while one runs.
     */
    private static final class Printing {
        /**
         * Both fields are volatile because abort writes and reads them from other threads.
         */
        volatile boolean aborted;
        volatile @Nullable RunningJob running;
    }

    /**
     * The document ended in ERROR for a known reason; the message holds the printer's reasons.
     */
    private static final class DocumentFailedException extends Exception {
        private final DocumentStateReason reason;

        private DocumentFailedException(DocumentStateReason reason, String ippReasons) {
            super(ippReasons);
            this.reason = reason;
        }
    }
}
