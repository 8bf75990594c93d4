package com.velvenia.event.service;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.encryption.EncryptionUtils;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.ProducedEventName;

/**
 * Fetches a sensitive value by id with GET.SENSITIVE.DATA. The SENSITIVE.DATA answer carries the
 * value encrypted to the connector's key in "value".
 */
@Singleton
public class SensitiveDataService {
    public enum Type {
        ENVISIONWARE_USER_ID,
        DOCUMENT_TITLE
    }

    private final EventService eventService;

    @Inject
    public SensitiveDataService(EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * Blocks until the answer arrives.
     */
    public String fetchString(String sensitiveDataId, Type type) {
        var response = eventService.publishForResponse(ProducedEventName.GET_SENSITIVE_DATA, ConsumedEventName.SENSITIVE_DATA,
                kv("sensitiveDataId", sensitiveDataId), kv("type", type.name())).blockingGet();
        return EncryptionUtils.decryptString(response.get("value", String.class));
    }
}
