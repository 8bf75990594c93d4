/*
 * Shares one Gson instance for turning objects into JSON trees, and parses JSON object text.
 */
package com.velvenia.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class JsonUtils {

    /**
     * Gson instances are thread-safe, so one default instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    private JsonUtils() {}

    public static JsonElement toGsonTree(Object object) {
        return GSON.toJsonTree(object);
    }

    /**
     * The text must hold a JSON object; anything else throws.
     */
    public static JsonObject fromJsonString(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
