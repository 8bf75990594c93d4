/*
 * Consumes SubmitDocumentsJob tasks from one physical device's submit queue. For each task it
 * computes an expiry from the first document and takes an internal device lock. A scan first tries
 * its own lock; otherwise the task polls each second until expiry. It then submits the documents
 * in order through SubmitService, recording progress so a repeated task resumes after the last
 * finished document. Any failure logs the document ids and marks every document in the task as
 * ERROR.
 */
package com.velvenia.print.submission;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.velvenia.device.lock.LockRepository;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.Event;
import com.velvenia.event.ServerTime;
import com.velvenia.event.service.DocumentService;
import com.velvenia.logging.Log;
import com.velvenia.print.ContextAwareTaskSubscriber;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.DocumentState;
import com.velvenia.print.exception.DocumentExpiredException;
import com.velvenia.print.model.SubmitDocumentsJob;
import com.velvenia.print.queue.SubmitQueues;
import com.velvenia.queue.Queue;
import com.velvenia.registry.PrintProgressRegistry;
import com.velvenia.taskqueue.ConsumptionConfig;
import com.velvenia.taskqueue.Task;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class SubmitDocumentsTask extends ContextAwareTaskSubscriber<SubmitDocumentsJob> {

    private final PhysicalDevice device;
    private final ConsumptionConfig<SubmitDocumentsJob> consumptionConfig;
    private final SubmitExpiration submitExpiration;
    private final SubmitService submitService;
    private final LockRepository lockRepository;
    private final PrintProgressRegistry printProgressRegistry;
    private final DocumentService documentService;

    @Inject
    SubmitDocumentsTask(
            @Assisted PhysicalDevice device,
            SubmitQueues submitQueues,
            SubmitExpiration submitExpiration,
            SubmitService submitService,
            LockRepository lockRepository,
            PrintProgressRegistry printProgressRegistry,
            DocumentService documentService) {
        this.device = device;
        this.lockRepository = lockRepository;
        Queue<SubmitDocumentsJob> submitQueue = submitQueues.getSubmitDocumentsJobsQueue(device.getPrinterUri());
        // The queue is resolved per printer URI and consumed with concurrency turned off.
        consumptionConfig = ConsumptionConfig.builder(submitQueue)
                .concurrent(false).build();
        this.submitExpiration = submitExpiration;
        this.submitService = submitService;
        this.printProgressRegistry = printProgressRegistry;
        this.documentService = documentService;
    }

    @Override
    public String getName() {
        return "SubmitDocumentsJob handler: " + device.getPrinterUri();
    }

    private List<UUID> getIds(List<Document> documents) {
        return documents.stream()
                .map(Document::documentId)
                .collect(Collectors.toList());
    }

    @Override
    public void handleTask(Task<SubmitDocumentsJob> task) {
        Instant expiry = getExpiration(task);
        try {
            // The lock is held for the whole submission and released in the finally block, so it
            // is freed even when a submit throws. An expired wait or an interrupt skips submission
            // and goes straight to error handling.
            LockRepository.InternalDeviceLock lock = awaitPrinterAvailability(expiry, task);
            try {
                submitAllDocuments(task, device);
            } finally {
                if (lock != null) {
                    lock.close();
                }
            }
        } catch (Exception e) {
            // Every exception, including expiry and interruption, ends the task as failed. Nothing
            // is rethrown to the task queue.
            handleException(task, e);
        }
    }

    private void handleException(Task<SubmitDocumentsJob> task, Exception e) {
        List<Document> documents = task.getDetails().documents;
        Log.error(e, "failed_to_submit",
                JsonKeyValuePair.kvUUIDs("documentIds", getIds(documents)),
                JsonKeyValuePair.kv("deviceId", task.getDetails().printerId)
        );
        markDocumentsAsError(task);
    }

    /**
     * Publishes an ERROR state change for every document in the job, all tied to the task's event.
     * This includes documents already submitted before the failure.
     */
    public void markDocumentsAsError(Task<SubmitDocumentsJob> task) {
        Event referenceEvent = task.getEvent();
        List<Document> documents = task.getDetails().documents;
        for (Document document : documents) {
            this.documentService.publishStateChange(referenceEvent, document.documentId(), DocumentState.ERROR);
        }
    }

    private void submitAllDocuments(Task<SubmitDocumentsJob> task, PhysicalDevice device) {
        UUID taskId = task.getDetails().taskId;
        PrintProgressRegistry.Status status = printProgressRegistry.getStatus(taskId);
        List<Document> documents = task.getDetails().documents;
        int documentCount = documents.size();
        // Starting at documentsDone resumes a partly processed task. With three documents and
        // documentsDone 1, only indexes 1 and 2 are submitted.
        for (int i = status.documentsDone; i < documentCount; i++) {
            DocumentSettings documentSettings = null;
            if (task.getDetails().documentSettings != null) {
                // When present, documentSettings is read by the same index as documents, so it
                // must be at least as long. A null list gives null settings for every document.
                documentSettings = task.getDetails().documentSettings.get(i);
            }
            Document document = documents.get(i);
            submitPrintJobAndWait(task, device, document, documentSettings);
            // Progress is stored after each document, with partsDone reset to 0 and no current
            // print job, so a restart skips documents already finished.
            printProgressRegistry.setStatus(taskId, PrintProgressRegistry.Status.builder()
                    .documentsDone(i + 1).partsDone(0).currentPrintJob(Optional.empty()).build());
        }
    }

    private void submitPrintJobAndWait(Task<SubmitDocumentsJob> task, PhysicalDevice device, Document document, DocumentSettings documentSettings) {
        submitService.submitDocumentParts(
                task.getEvent(),
                task.getTimestamp(),
                task.getDetails().taskId,
                device,
                document,
                task.getDetails().envisionwareUserId,
                documentSettings);
    }

    private LockRepository.InternalDeviceLock awaitPrinterAvailability(Instant expiry, Task<SubmitDocumentsJob> task)
            throws InterruptedException, DocumentExpiredException {
        List<Document> documents = task.getDetails().documents;
        Document firstDocument = documents.get(0);
        try {
            // Only a scan first tries the lock tied to its lockId. If that lock cannot be taken,
            // or the document is not a scan, the method falls back to polling for the device.
            if (firstDocument.isScan()) {
                return lockRepository.lockInternal(this.device, firstDocument.lockId());
            }
        } catch (LockRepository.InternalDeviceLockException ignored) {
            // Fall back to waiting for the device to become free.
        }
        int tries = 0;
        // Retries about once per second while server time is before expiry. If the expiry has
        // already passed, no attempt is made and DocumentExpiredException is thrown.
        while (ServerTime.isBefore(expiry)) {
            try {
                return this.lockRepository.lockInternalWithoutExternalLock(device);
            } catch (LockRepository.InternalDeviceLockException ignored) {
                logOccupied(tries++, task);
                TimeUnit.SECONDS.sleep(1);
            }
        }
        throw new DocumentExpiredException("Could not get internal lock before document expired.");
    }

    private void logOccupied(int tries, Task<SubmitDocumentsJob> task) {
        // Logs only every 120th failed attempt (tries 0, 120, 240 and so on), which with the
        // one-second sleep is roughly every two minutes.
        if (tries % 120 == 0) {
            Log.warn("device_occupied",
                    JsonKeyValuePair.kvUUIDs("documentIds", getIds(task.getDetails().documents)),
                    JsonKeyValuePair.kv("deviceId", task.getDetails().printerId),
                    JsonKeyValuePair.kv("tries", tries)
            );
        }
    }

    private Instant getExpiration(Task<SubmitDocumentsJob> task) {
        // Runs before the try in handleTask, so an empty document list throws out of handleTask
        // instead of reaching handleException. Expiry is derived from the first document and the
        // current server time.
        Document firstDocument = task.getDetails().documents.get(0);
        return submitExpiration.getExpiration(firstDocument, ServerTime.now());
    }

    @Override
    public ConsumptionConfig<SubmitDocumentsJob> getConfig() {
        return consumptionConfig;
    }
}
