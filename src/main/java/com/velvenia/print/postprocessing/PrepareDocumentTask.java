/*
 * Consumes PreparePrintJob tasks, loads the job's documents, and hands them to the submit queue of
 * the printer they belong to. The flow runs getDocuments, resolves the printer from the first
 * document's device, checks that document for expiry, and then either marks every document expired
 * or publishes QUEUED for each and enqueues one SubmitDocumentsJob on the queue for the printer's
 * URI. handleTask wraps the whole flow, so any failure except an interrupt becomes an ERROR state
 * for every requested document. All fields are set once in the constructor, and tasks may be
 * consumed concurrently.
 */
package com.velvenia.print.postprocessing;

import com.google.inject.Inject;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.Devices;
import com.velvenia.event.service.DocumentService;
import com.velvenia.logging.Log;
import com.velvenia.print.ContextAwareTaskSubscriber;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentState;
import com.velvenia.print.DocumentStateReason;
import com.velvenia.print.Expiration;
import com.velvenia.print.model.PreparePrintJob;
import com.velvenia.print.model.SubmitDocumentsJob;
import com.velvenia.print.queue.SubmitQueues;
import com.velvenia.print.repositories.DocumentRepository;
import com.velvenia.queue.Queue;
import com.velvenia.taskqueue.ConsumptionConfig;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskQueueService;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class PrepareDocumentTask extends ContextAwareTaskSubscriber<PreparePrintJob> {

    private final DocumentRepository documentRepository;
    private final DocumentService documentService;
    private final TaskQueueService taskQueueService;
    private final SubmitQueues submitQueues;
    /**
     * Built once. concurrent(true) lets the consumer run several tasks at a time, and each task's
     * data travels through method arguments rather than fields.
     */
    private final ConsumptionConfig<PreparePrintJob> config;
    private final Devices devices;

    @Inject
    PrepareDocumentTask(DocumentRepository documentRepository, DeviceRegistry deviceRegistry,
                        DocumentService documentService, TaskQueueService taskQueueService,
                        Queue<PreparePrintJob> source, SubmitQueues submitQueues) {
        this.documentRepository = documentRepository;
        this.devices = deviceRegistry.getDevices();
        this.documentService = documentService;
        this.taskQueueService = taskQueueService;
        this.submitQueues = submitQueues;
        this.config = ConsumptionConfig.builder(source).concurrent(true).build();
    }

    @Override
    public String getName() {
        return "PreparePrintJob handler";
    }

    @Override
    public void handleTask(Task<PreparePrintJob> task) {
        // Any failure but an interrupt marks every document id in the job as ERROR with
        // DOWNLOAD_ERROR; an interrupt only restores the thread's interrupt flag.
        try {
            prepare(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            List<UUID> documentIds = task.getDetails().documentIds();
            Log.error(e, "documents_prepare_failed",
                    JsonKeyValuePair.kvUUIDs("documentIds", documentIds));
            publishDocumentStates(task, DocumentState.ERROR, DocumentStateReason.DOWNLOAD_ERROR);
        }
    }

    /**
     * Resolves ids in the job's order and blocks on each lookup in turn. A failed lookup surfaces
     * as ExecutionException and ends the whole job, which handleTask then reports as
     * DOWNLOAD_ERROR.
     */
    private List<Document> getDocuments(Task<PreparePrintJob> task) throws ExecutionException, InterruptedException {
        List<Document> documents = new ArrayList<>();
        for (UUID documentId: task.getDetails().documentIds()) {
            documents.add(documentRepository.get(documentId).get());
        }
        return documents;
    }

    private void prepare(Task<PreparePrintJob> task) throws ExecutionException, InterruptedException {
        List<Document> documents = getDocuments(task);
        // Only the first document's device is used for the whole job. An empty id list makes
        // get(0) throw, and handleTask then publishes states for no ids. When the registry has no
        // device for this id, ifPresent skips the rest and the task ends with no state published.
        DeviceId printerId = documents.get(0).deviceId();
        devices.getDeviceById(printerId).ifPresent(device -> prepare(task, documents, device.getPrinterUri()));
    }

    private void prepare(Task<PreparePrintJob> task, List<Document> documents, URI printerUri) {
        // Expiry is judged on the first document alone. If it has expired, every id in the job is
        // marked ERROR with DOCUMENT_EXPIRED and nothing is enqueued.
        if (Expiration.isExpired(documents.get(0))) {
            handleExpiredDocuments(task);
        } else {
            List<UUID> documentIds = documents.stream().map(Document::documentId).collect(Collectors.toList());
            Log.info("documents_resolved",
                    JsonKeyValuePair.kvUUIDs("documentIds", documentIds),
                    JsonKeyValuePair.kv("deviceId", documents.get(0).deviceId()));

            // QUEUED goes out before the job is published. If publishTask then throws, handleTask
            // overwrites the same ids with ERROR and DOWNLOAD_ERROR.
            publishDocumentsQueued(task);
            SubmitDocumentsJob job = new SubmitDocumentsJob(
                    documents,
                    documents.get(0).deviceId(),
                    task.getDetails().envisionwareUserId(),
                    task.getDetails().documentSettings());
            enqueue(task, job, printerUri);
        }
    }

    private void enqueue(Task<PreparePrintJob> task, SubmitDocumentsJob details, URI printerUri) {
        // The submit queue is chosen by the printer's URI. The new task's context links it to the
        // incoming task and its event, and carries the new job details.
        Queue<SubmitDocumentsJob> queue = submitQueues.getSubmitDocumentsJobsQueue(printerUri);
        taskQueueService.publishTask(queue, new Task.Context<>(task, task.getEvent(), details));
    }

    private void handleExpiredDocuments(Task<PreparePrintJob> task) {
        List<UUID> documentIds = task.getDetails().documentIds();
        publishDocumentStates(task, DocumentState.ERROR, DocumentStateReason.DOCUMENT_EXPIRED);
        Log.error("documents_expired",
                JsonKeyValuePair.kvUUIDs("documentIds", documentIds),
                JsonKeyValuePair.kv("maxAgeSeconds", Expiration.DOCUMENT.toSeconds()));
    }

    private void publishDocumentsQueued(Task<PreparePrintJob> task) {
        publishDocumentStates(task, DocumentState.QUEUED, null);
    }

    /**
     * States are published for each id in the job details, not for the loaded documents, so this
     * also works when loading failed. The reason is null for QUEUED.
     */
    private void publishDocumentStates(Task<PreparePrintJob> task, DocumentState state, @Nullable DocumentStateReason reason) {
        task.getDetails().documentIds().forEach(documentId -> documentService.publishStateChangeWithReason(task.getEvent(), documentId, state, reason));
    }

    @Override
    public ConsumptionConfig<PreparePrintJob> getConfig() {
        return config;
    }

}
