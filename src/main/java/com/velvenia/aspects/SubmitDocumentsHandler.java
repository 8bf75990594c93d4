/*
 * Handles SUBMIT_DOCUMENTS events for printers this connector knows: it validates the request,
 * drops duplicates by idempotency key, queues a PreparePrintJob task and acknowledges the
 * submission. Requests for unknown devices are ignored without any reply. A settings list whose
 * length differs from the document list gets a failure reply. A repeated idempotency key gets a
 * success reply but no new task. An optional sensitive-data reference is resolved into a user id
 * through SensitiveDataService and carried in the queued job.
 */
package com.velvenia.aspects;

import com.google.common.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.service.DocumentService;
import com.velvenia.event.service.SensitiveDataService;
import com.velvenia.logging.Log;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.model.PreparePrintJob;
import com.velvenia.queue.Queue;
import com.velvenia.registry.SubmittedJobsRegistry;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskQueueService;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@Singleton
public class SubmitDocumentsHandler implements SingleEventHandler {

    private final TaskQueueService taskQueueService;
    /**
     * Destination for the prepare-print tasks that handle builds.
     */
    private final Queue<PreparePrintJob> queue;
    private final DocumentService documentService;
    private final DeviceRegistry deviceRegistry;
    /**
     * Holds idempotency keys; addSubmissionEntry returning false means the key was already
     * recorded.
     */
    private final SubmittedJobsRegistry submittedJobsRegistry;
    private final SensitiveDataService sensitiveDataService;

    @Inject
    public SubmitDocumentsHandler(TaskQueueService taskQueueService,
                                  Queue<PreparePrintJob> queue,
                                  DocumentService documentService,
                                  DeviceRegistry deviceRegistry,
                                  SubmittedJobsRegistry submittedJobsRegistry,
                                  SensitiveDataService sensitiveDataService)
    {
        this.taskQueueService = taskQueueService;
        this.queue = queue;
        this.documentService = documentService;
        this.deviceRegistry = deviceRegistry;
        this.submittedJobsRegistry = submittedJobsRegistry;
        this.sensitiveDataService = sensitiveDataService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.SUBMIT_DOCUMENTS;
    }



    @Override
    public void handle(Event event) {
        DeviceId deviceId = event.get("deviceId", DeviceId.class);

        // Ignore requests for devices this connector does not know.
        if (!deviceRegistry.getDevices().hasPrinterWithId(deviceId)) {
            // No failure event is published here, unlike the settings mismatch below; the request
            // is only logged at debug level.
            Log.debug("Ignoring SUBMIT.DOCUMENTS for unknown device id: %s", deviceId);
            return;
        }

        List<UUID> documentIds = event.get("documentIds", new TypeToken<List<UUID>>() {}.getType());
        Optional<List<DocumentSettings>> documentSettings = event.getOptional("documentSettings", new TypeToken<List<DocumentSettings>>() {}.getType());

        // Validate that if document settings are sent, then exactly one setting configuration per document.
        if (documentSettings.isPresent() && documentSettings.get().size() != documentIds.size()) {
            // Example: three document ids with two settings entries logs expected 3 and actual 2,
            // publishes a failure and queues nothing. When the settings field is absent, this
            // check is skipped entirely.
            Log.error("Mismatched document settings count. Ignoring submit documents request.",
                    JsonKeyValuePair.kvUUIDs("documentIds", documentIds),
                    JsonKeyValuePair.kv("expectedCount", documentIds.size()),
                    JsonKeyValuePair.kv("actualCount", documentSettings.get().size()));
            documentService.publishSubmitDocumentsFailed(event, documentIds, "Mismatched document settings count");
            return;
        }

        // get EnvisionWare user id, if present
        String envisionwareUserId = getEnvisionwareUserId(event);

        // Duplicate submissions are acknowledged but not queued again.
        String idempotencyKey = event.get("idempotencyKey", String.class);
        // The key is recorded only after validation passes, so a rejected request does not use up
        // its key; the user id lookup above still runs even for duplicates.
        boolean success = submittedJobsRegistry.addSubmissionEntry(idempotencyKey);
        if (!success) {
            Log.info("duplicate_submit_documents", JsonKeyValuePair.kv("idempotencyKey", idempotencyKey));
            // A retried request thus receives the same submitted reply as the first one, while no
            // second job is queued.
            documentService.publishDocumentsSubmitted(event, documentIds);
            return;
        }

        Log.info("submit_request",
                JsonKeyValuePair.kvUUIDs("documentIds", documentIds),
                JsonKeyValuePair.kv("deviceId", deviceId));

        // document settings are passed as null when absent.
        taskQueueService.publishTask(queue, Task.Context.create(event, new PreparePrintJob(documentIds, envisionwareUserId, documentSettings.orElse(null))));
        // The acknowledgement is published only after the task has been handed to the task queue.
        documentService.publishDocumentsSubmitted(event, documentIds);
    }

    private @Nullable String getEnvisionwareUserId(Event event) {
        // The event carries only a sensitive-data id, which is fetched as the user-id type; an
        // absent field yields null without any lookup.
        return event.getOptional("envisionwareUserIdSensitiveDataId", String.class)
                .map(id -> sensitiveDataService.fetchString(id, SensitiveDataService.Type.ENVISIONWARE_USER_ID))
                .orElse(null);
    }
}
