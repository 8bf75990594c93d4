package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonDataException;
import com.velvenia.print.models.MimeType;

import java.util.Arrays;

/**
 * Moshi adapter: a MIME type arrives in JSON as its text, e.g. "application/pdf", which is what
 * MimeType.toString() gives.
 */
public class MimeTypeAdapter {

    @FromJson
    MimeType fromJson(String value) {
        return Arrays.stream(MimeType.values())
                .filter(mimeType -> mimeType.toString().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> new JsonDataException("Unknown MIME type: " + value));
    }
}
