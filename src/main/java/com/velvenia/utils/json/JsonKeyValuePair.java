package com.velvenia.utils.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.velvenia.device.DeviceId;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One member of a JSON object, for building log data and event bodies as kv("key", value) lists.
 */
public record JsonKeyValuePair(String key, JsonElement value) {

    /**
     * Numbers, booleans and strings stay JSON primitives, JSON elements are kept, null becomes
     * JSON null, and any other value (UUID, DeviceId, URI, enum ...) is written as its string.
     */
    public static JsonKeyValuePair kv(String key, @Nullable Object value) {
        return new JsonKeyValuePair(key, toJson(value));
    }

    /**
     * The pairs become a nested object under the key.
     */
    public static JsonKeyValuePair kv(String key, JsonKeyValuePair... keyValuePairs) {
        return new JsonKeyValuePair(key, toJsonObject(keyValuePairs));
    }

    public static JsonKeyValuePair kvUUIDs(String key, Collection<UUID> values) {
        return kvStrings(key, values);
    }

    public static JsonKeyValuePair kvInts(String key, Collection<Integer> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return new JsonKeyValuePair(key, array);
    }

    public static JsonKeyValuePair kvURIs(String key, Collection<URI> values) {
        return kvStrings(key, values);
    }

    public static JsonKeyValuePair kvDeviceIds(String key, Collection<DeviceId> values) {
        return kvStrings(key, values);
    }

    public static JsonObject toJsonObject(JsonKeyValuePair... keyValuePairs) {
        return toJsonObject(List.of(keyValuePairs));
    }

    /**
     * A later pair with the same key replaces an earlier one.
     */
    public static JsonObject toJsonObject(Collection<JsonKeyValuePair> keyValuePairs) {
        JsonObject object = new JsonObject();
        keyValuePairs.forEach(pair -> object.add(pair.key, pair.value));
        return object;
    }

    private static JsonKeyValuePair kvStrings(String key, Collection<?> values) {
        JsonArray array = new JsonArray();
        values.forEach(value -> array.add(String.valueOf(value)));
        return new JsonKeyValuePair(key, array);
    }

    private static JsonElement toJson(@Nullable Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement element) {
            return element;
        } else if (value instanceof JsonKeyValuePair pair) {
            return toJsonObject(pair);
        } else if (value instanceof Number number) {
            return new JsonPrimitive(number);
        } else if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        return new JsonPrimitive(value.toString());
    }
}
