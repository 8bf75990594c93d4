package com.velvenia.json.exceptions;

import com.google.gson.JsonObject;

/**
 * A JSON path that holds another kind of element than the one asked for.
 */
public class UnexpectedJsonTypeException extends RuntimeException {
    public UnexpectedJsonTypeException(JsonObject object, String path, Class<?> expected, Class<?> actual) {
        super(String.format("Expected %s at '%s' but found %s in %s",
                expected.getSimpleName(), path, actual.getSimpleName(), object));
    }
}
