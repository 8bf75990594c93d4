/*
 * Turns the cloud's reply about a scan's progress into a ScanState, for callers that must know it
 * before going on.
 */
package com.velvenia.scan.repositories;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.scan.ScanJobState;

import java.util.UUID;

/**
 * Fetches a scan's state from the cloud: GET.SCAN.STATE {scanId} answered by SCAN.STATE
 * {pages, lastScanJobState?}. Blocks until the answer arrives.
 */
@Singleton
public class ScanStateRepository {
    private final EventService eventService;

    @Inject
    public ScanStateRepository(EventService eventService) {
        this.eventService = eventService;
    }

    public ScanState getScanState(UUID scanId) {
        Event event = eventService.publishForResponse(ProducedEventName.GET_SCAN_STATE, ConsumedEventName.SCAN_STATE, kv("scanId", scanId))
                .blockingGet();
        // pages is read with 0 as its fallback. A missing lastScanJobState is stored as null,
        // which ScanState exposes as an empty Optional. A state name that ScanJobState does not
        // declare throws IllegalArgumentException.
        return new ScanState(
                event.get("pages", 0),
                event.getOptional("lastScanJobState", String.class).map(ScanJobState::valueOf).orElse(null));
    }
}
