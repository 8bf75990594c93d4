package com.velvenia.json.exceptions;

import com.google.gson.JsonObject;

/**
 * A JSON path that is absent or null where a value is required.
 */
public class MissingPropertyException extends RuntimeException {
    public MissingPropertyException(JsonObject object, String path) {
        super(String.format("Missing property '%s' in %s", path, object));
    }
}
