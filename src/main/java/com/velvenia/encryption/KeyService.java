package com.velvenia.encryption;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;
import com.velvenia.utils.ThreadUtils;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.time.Duration;
import java.util.concurrent.Future;

/**
 * Registers the connector's public key with the cloud at start (ADD.KEY, answered by KEY),
 * retrying in the background until the cloud answers.
 */
@Singleton
public class KeyService extends AbstractIdleService {

    private final EventService eventService;
    private Future<?> registration;

    @Inject
    public KeyService(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    protected void startUp() {
        registration = ThreadUtils.submit(() -> {
            eventService.publishUntilSuccessResponse(this::buildAddKeyEvent,
                    attempt -> Duration.ofSeconds(1L << Math.min(attempt, 6)));
            Log.info("public_key_registered");
            return null;
        });
    }

    @Override
    protected void shutDown() {
        registration.cancel(true);
    }

    private Event buildAddKeyEvent() {
        return Event.builder()
                .setName(ProducedEventName.ADD_KEY)
                .setExpectedResponses(ConsumedEventName.KEY)
                .setBody(JsonKeyValuePair.toJsonObject(JsonKeyValuePair.kv("publicKey", EncryptionUtils.getPublicKeyPem())))
                .build();
    }
}
