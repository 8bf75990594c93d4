/*
 * Asks the cloud for one scan by id and converts the answering event into a Scan. The result comes
 * back as a Future, so callers decide whether and when to wait for it.
 */
package com.velvenia.scan.repositories;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.scan.Scan;
import com.velvenia.scanner.InputSource;
import com.velvenia.scanner.PaperFormat;
import com.velvenia.scanner.Resolution;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Fetches scans from the cloud: GET.SCAN {scanId} answered by SCAN {scanId, deviceId, type,
 * inputSource, resolution (dpi), paperFormat, previewId, pagedFileId?}.
 */
@Singleton
public class ScanRepository {
    private final EventService eventService;

    @Inject
    public ScanRepository(EventService eventService) {
        this.eventService = eventService;
    }

    public Future<Scan> get(UUID scanId) {
        // The call returns without waiting for the reply, and toScan runs on the reply once it
        // arrives.
        return eventService.publishForResponse(ProducedEventName.GET_SCAN, ConsumedEventName.SCAN, kv("scanId", scanId))
                .map(ScanRepository::toScan)
                .toFuture();
    }

    private static Scan toScan(Event event) {
        // Each enum field is matched by constant name with valueOf, so a name the connector does
        // not declare throws IllegalArgumentException. Resolution is a single dpi value used for
        // both axes; for example, 300 gives Resolution(300, 300). pagedFileId is the only field
        // that may be missing, and it then becomes null.
        return new Scan(
                event.get("scanId", UUID.class),
                event.get("deviceId", DeviceId.class),
                Scan.Type.valueOf(event.get("type", String.class)),
                InputSource.valueOf(event.get("inputSource", String.class)),
                Resolution.of(event.get("resolution", Integer.class)),
                PaperFormat.valueOf(event.get("paperFormat", String.class)),
                event.get("previewId", UUID.class),
                event.getOptional("pagedFileId", UUID.class).orElse(null));
    }
}
