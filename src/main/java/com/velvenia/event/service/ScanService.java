package com.velvenia.event.service;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.json.Json;
import com.velvenia.scan.Scan;
import com.velvenia.scan.ScanJobState;
import com.velvenia.scan.ScanPageState;

/**
 * Reports scanning to the cloud. Replies to SCAN.NEXT.PAGES share its correlation; changes of a
 * scan's jobs and pages each block until the cloud answers SCAN.STATE.CHANGED.
 */
@Singleton
public class ScanService {
    private final EventService eventService;

    @Inject
    public ScanService(EventService eventService) {
        this.eventService = eventService;
    }

    public void publishAccepted(Event referenceEvent) {
        eventService.publishWithReference(ProducedEventName.SCAN_NEXT_PAGES_ACCEPTED, referenceEvent);
    }

    public void publishOperationUnsuccessful(Event referenceEvent) {
        eventService.publishWithReference(ProducedEventName.OPERATION_UNSUCCESSFUL, referenceEvent);
    }

    /**
     * A new scan job of the scan, IN_PROGRESS until its state is published.
     */
    public void publishAddScanJob(Scan scan) {
        publishStateChange(ProducedEventName.ADD_SCAN_JOB, Json.builder()
                .append("scanId", scan.getScanId())
                .build());
    }

    /**
     * The state of the scan's last scan job.
     */
    public void publishScanJobState(Scan scan, ScanJobState state) {
        publishStateChange(ProducedEventName.UPDATE_SCAN_JOB_STATE, Json.builder()
                .append("scanId", scan.getScanId())
                .append("state", state.name())
                .build());
    }

    public void publishSetScanPageState(Scan scan, int pageNumber, ScanPageState state) {
        publishStateChange(ProducedEventName.SET_SCAN_PAGE_STATE, Json.builder()
                .append("scanId", scan.getScanId())
                .append("pageNumber", pageNumber)
                .append("state", state.name())
                .build());
    }

    private void publishStateChange(ProducedEventName name, JsonObject body) {
        eventService.publishForResponse(name, ConsumedEventName.SCAN_STATE_CHANGED, body).blockingGet();
    }
}
