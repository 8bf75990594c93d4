/*
 * Turns SCAN.NEXT.PAGES into a ScanNextPagesJob published on the injected queue; this handler does
 * no scanning and publishes no reply itself.
 */
package com.velvenia.aspects;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.logging.Log;
import com.velvenia.queue.Queue;
import com.velvenia.scan.model.ScanNextPagesJob;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskQueueService;

import java.util.UUID;

/**
 * Queues a ScanNextPagesJob for SCAN.NEXT.PAGES {scanId, lockId}; ScanNextPagesTask replies.
 */
@Singleton
public class ScanNextPagesHandler implements SingleEventHandler {
    private final TaskQueueService taskQueueService;
    private final Queue<ScanNextPagesJob> queue;

    @Inject
    public ScanNextPagesHandler(TaskQueueService taskQueueService, Queue<ScanNextPagesJob> queue) {
        this.taskQueueService = taskQueueService;
        this.queue = queue;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.SCAN_NEXT_PAGES;
    }

    @Override
    public void handle(Event event) {
        // scanId and lockId are passed on as read; nothing here checks them against a scan or a
        // lock.
        UUID scanId = event.get("scanId", UUID.class);
        UUID lockId = event.get("lockId", UUID.class);
        Log.info("scan_next_pages_request", kv("scanId", scanId), kv("lockId", lockId));
        // The task context is built from the incoming event together with the job, so whoever
        // handles the task has the request event as well as the ids.
        taskQueueService.publishTask(queue, Task.Context.create(event, new ScanNextPagesJob(scanId, lockId)));
    }
}
