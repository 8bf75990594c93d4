/*
 * Static helpers around Gson trees: reading and writing values by dot-separated paths, converting
 * between JsonElement trees and plain Java maps, lists and scalars, and building objects fluently.
 * Path access splits the path into a mutable token list that the recursive lookup and write
 * methods consume from the front, one token per level, with numeric tokens indexing arrays.
 * Conversion from Java objects walks maps and collections recursively, dropping keys rejected by
 * any Filter and letting the first accepting Transformer rewrite an entry. By default, keys
 * starting with "_" are dropped and createdAt and updatedAt become epoch milliseconds.
 */
package com.velvenia.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.velvenia.json.exceptions.MissingPropertyException;
import com.velvenia.json.exceptions.UnexpectedJsonTypeException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public abstract class Json {

    private static final Gson GSON = new Gson();

    private static List<String> tokenizePath(final String path) {
        // Copied into a LinkedList because the lookup and set recursion call remove(0), which the
        // fixed-size list from Arrays.asList rejects; for example "a.b.0" yields [a, b, 0].
        return new LinkedList<>(Arrays.asList(path.split("\\.")));
    }

    public static JsonArrayCollector getArrayCollector() {
        return new JsonArrayCollector();
    }

    public static <T> JsonMapCollector<T> getMapCollector(Function<? super T, ? extends
                                                                  String> keyMapper, Function<? super T, ? extends JsonElement> valueMapper) {
        return new JsonMapCollector<>(keyMapper, valueMapper);
    }

    public static boolean has(final JsonObject object, final String path) {
        // A path ending on an explicit JSON null counts as present, because the lookup returns
        // JsonNull rather than null.
        return null != getInternal(object, tokenizePath(path));
    }

    public static void set(final JsonObject object, final String path, final boolean value) {
        set(object, path, new JsonPrimitive(value));
    }

    public static void set(final JsonObject object, final String path, final String value) {
        set(object, path, new JsonPrimitive(value));
    }

    public static void set(final JsonObject object, final String path, final Number value) {
        set(object, path, new JsonPrimitive(value));
    }

    public static void set(final JsonObject object, final String path, final JsonElement value) {
        final List<String> tokenizedPath = tokenizePath(path);
        setRecursive(object, tokenizedPath, value);
    }

    private static void setRecursive(final JsonObject object, final List<String> tokens, final JsonElement value) {
        if (tokens.size() <= 0) {
            throw new IllegalArgumentException("Tokenized path contains no tokens.");
        }

        // With one token left, the value is stored under it, replacing any existing entry.
        if (tokens.size() == 1) {
            object.add(tokens.get(0), value);
        } else {
            final String key = tokens.remove(0);
            // Missing intermediate keys get a new empty object, so "a.b.c" set on {} yields
            // {"a":{"b":{"c":value}}}. An intermediate key that already holds a non-object makes
            // getAsJsonObject throw.
            final JsonObject nextObject = object.has(key) ? object.getAsJsonObject(key) : new JsonObject();
            object.add(key, nextObject);

            setRecursive(nextObject, tokens, value);
        }
    }

    public static <T> T get(final JsonObject object, final String path, final Class<T> cls) {
        final Optional<T> optionalValue = getOptional(object, path, cls);
        if (!optionalValue.isPresent()) {
            throw new MissingPropertyException(object, path);
        }

        return optionalValue.get();
    }

    public static <T> T get(JsonObject object, String path, Type type) {
        final Optional<T> optionalValue = getOptional(object, path, type);
        if (!optionalValue.isPresent()) {
            throw new MissingPropertyException(object, path);
        }

        return optionalValue.get();
    }

    public static <T> T get(JsonObject object, String path, T defaultValue) {
        // defaultValue must be non-null, since its runtime class chooses the conversion; a missing
        // path or explicit JSON null returns it.
        final Optional<T> optionalValue = getOptional(object, path, (Class<T>) defaultValue.getClass());
        return optionalValue.isPresent() ? optionalValue.get() : defaultValue;
    }

    public static <T> Optional<T> getOptional(final JsonObject object, final String path, final Class<T> cls) {
        final JsonElement element = getInternal(object, tokenizePath(path));
        // Gson returns null both for a null element and for JsonNull, so a missing path and an
        // explicit null both give an empty Optional.
        return Optional.ofNullable(GSON.fromJson(element, cls));
    }

    public static <T> Optional<T> getOptional(final JsonObject object, final String path, final Type type) {
        final JsonElement element = getInternal(object, tokenizePath(path));
        return Optional.ofNullable(GSON.fromJson(element, type));
    }

    public static <T extends JsonElement> T getJson(final JsonObject object, final String path, final Class<T> cls) {
        final JsonElement element = getInternal(object, tokenizePath(path));

        if (element == null) {
            throw new MissingPropertyException(object, path);
        } else if (cls.isInstance(element)) {
            return cls.cast(element);
        }

        // Reached when an element exists but is of another kind, including JsonNull; for example,
        // asking for a JsonObject where the path holds a string.
        throw new UnexpectedJsonTypeException(object, path, cls, element.getClass());
    }

    private static JsonElement getInternal(final JsonElement elm, final List<String> path) {
        // Once every token is consumed, the current element is the result; a primitive or null
        // reached with tokens left ends the lookup with null.
        if (path.isEmpty()) {
            return elm;
        } else if (elm.isJsonArray()) {
            return getInternalArray(elm.getAsJsonArray(), path);
        } else if (elm.isJsonObject()) {
            return getInternalObject(elm.getAsJsonObject(), path);
        }

        return null;
    }

    private static JsonElement getInternalObject(final JsonObject obj, final List<String> path) {
        final String step = path.remove(0);

        if (!obj.has(step)) {
            return null;
        }

        return getInternal(obj.get(step), path);
    }

    private static JsonElement getInternalArray(final JsonArray arr, final List<String> path) {
        final String step = path.remove(0);

        // Array steps must be non-negative decimal indices; a token such as "first" or "-1"
        // returns null instead of throwing.
        if (!step.matches("\\d+")) {
            return null;
        }

        final int idx = Integer.parseInt(step);
        // Out-of-range indices also return null: for a three-element array, index 3 fails since 3
        // < 4, while index 2 passes.
        if (arr.size() < idx + 1) {
            return null;
        }

        return getInternal(arr.get(idx), path);
    }

    public interface Transformation {
        public String getKey();

        public JsonElement getValue();
    }

    /**
     * accepts selects which map keys a transformer handles; transform returns the output key and
     * value for one such entry.
     */
    public interface Transformer {
        public boolean accepts(final String key);

        public Transformation transform(final String key, final Object value);
    }

    public interface Filter {
        public boolean isIgnored(final String key);
    }

    public static class JsonObjectBuilder {
        private final JsonObject object;

        private JsonObjectBuilder() {
            this.object = new JsonObject();
        }

        public JsonObjectBuilder addAll(final JsonObject object) {
            object.entrySet().forEach(entry -> this.object.add(entry.getKey(), entry.getValue()));
            return this;
        }

        public JsonObjectBuilder append(final String key, final JsonElement elm) {
            this.object.add(key, elm);
            return this;
        }

        public JsonObjectBuilder append(final String key, final Object object) {
            return this.append(key, Json.fromObject(object));
        }

        public JsonObjectBuilder append(final String key, final Object[] object) {
            return this.append(key, Json.fromObjectArray(object));
        }

        public JsonObjectBuilder append(
            final String key,
            final Object object,
            final Collection<Transformer> transformers,
            final Collection<Filter> filters) {

            return this.append(key, Json.fromObject(object, transformers, filters));
        }

        public <T> JsonObjectBuilder appendIfPresent(final String key, final T elm) {
            return appendIfPresent(key, Optional.ofNullable(elm));
        }

        public <T> JsonObjectBuilder appendIfPresent(final String key, final Optional<T> elm) {
            // T is unbounded, so this resolves to the append(String, Object) overload; even a
            // JsonElement value passes through fromObject, which returns it unchanged.
            elm.ifPresent(v -> this.append(key, v));
            return this;
        }

        public JsonObject build() {
            // Returns the builder's own object, so appends after build also change the returned
            // JsonObject.
            return this.object;
        }
    }

    public static JsonObjectBuilder builder() {
        return new JsonObjectBuilder();
    }

    public static <T> List<T> toList(final JsonArray array, final Class<T> cls) {
        final List<T> list = new LinkedList();
        for (final JsonElement elm : array) {
            // Each element is converted on its own, so a JSON null element becomes a null list
            // entry.
            list.add(GSON.fromJson(elm, cls));
        }

        return list;
    }

    public static List<Object> toObjectList(final JsonArray array) {
        final List<Object> list = new LinkedList();
        for (final JsonElement elm : array) {
            list.add(toObject(elm));
        }

        return list;
    }

    public static Map<String, Object> toObjectMap(final JsonObject object) {
        // Nested objects become maps and arrays become lists recursively; a HashMap keeps no key
        // order.
        final Map<String, Object> map = new HashMap();
        object.entrySet().forEach(entry -> {
            map.put(entry.getKey(), toObject(entry.getValue()));
        });

        return map;
    }

    private static Object toObject(final JsonElement elm) {
        if (elm.isJsonObject()) {
            return toObjectMap(elm.getAsJsonObject());
        } else if (elm.isJsonArray()) {
            return toObjectList(elm.getAsJsonArray());
        } else if (elm.isJsonPrimitive()) {
            final JsonPrimitive primitive = elm.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                try {
                    // A number is read as a long when its text parses as one, otherwise as a
                    // double: 3 becomes 3L, while 3.5 or 1e3 becomes a double.
                    return Long.parseLong(primitive.getAsString());
                } catch (final NumberFormatException ex) {
                    return Double.parseDouble(primitive.getAsString());
                }
            } else if (primitive.isString()) {
                return primitive.getAsString();
            }
        }

        // JsonNull, and any primitive that is none of the checked kinds, maps to null.
        return null;
    }

    public static JsonObject fromObjectMap(final Map<String, Object> map) {
        return fromObjectMap(map, Transformers.DEFAULT, Filters.DEFAULT);
    }

    public static JsonArray fromObjectCollection(final Collection<? extends Object> list) {
        return fromObjectCollection(list, Transformers.DEFAULT, Filters.DEFAULT);
    }

    public static JsonArray fromObjectArray(final Object[] array) {
        return fromObjectArray(array, Transformers.DEFAULT, Filters.DEFAULT);
    }

    public static JsonElement fromObject(final Object object) {
        return fromObject(object, Transformers.DEFAULT, Filters.DEFAULT);
    }

    public static JsonObject fromObjectMap(
        final Map<String, Object> map,
        final Collection<Transformer> transformers,
        final Collection<Filter> filters) {
        final JsonObject object = new JsonObject();

        for (final String key : map.keySet()) {
            // Filters are checked before transformers, so an ignored key is dropped even when a
            // transformer accepts it.
            if (!filters.stream().anyMatch(filter -> filter.isIgnored(key))) {
                if (transformers.stream().anyMatch(t -> t.accepts(key))) {
                    final Optional<Transformer> maybeTransformer
                        = transformers.stream().filter(t -> t.accepts(key)).findFirst();

                    maybeTransformer.ifPresent(transformer -> {
                        final Transformation transformation = transformer.transform(key, map.get(key));
                        object.add(transformation.getKey(), transformation.getValue());
                    });
                } else {
                    // Keys no transformer accepts are converted recursively with the same
                    // transformers and filters, so the rules apply at every nesting level,
                    // including maps inside collections.
                    object.add(key, Json.fromObject(map.get(key), transformers, filters));
                }
            }
        }

        return object;
    }

    public static JsonArray fromObjectCollection(final Collection<? extends Object> list,
                                                 final Collection<Transformer> transformers,
                                                 final Collection<Filter> filters) {
        final JsonArray array = new JsonArray();
        // Elements keep the collection's iteration order; transformers act only on map keys, so a
        // bare Date in a list goes through primitiveFromObject instead.
        list.forEach(object -> array.add(Json.fromObject(object, transformers, filters)));

        return array;
    }

    public static JsonArray fromObjectArray(final Object[] array,
                                            final Collection<Transformer> transformers,
                                            final Collection<Filter> filters) {
        return fromObjectCollection(Arrays.asList(array), transformers, filters);
    }

    public static JsonElement fromObject(final Object object,
                                         final Collection<Transformer> transformers,
                                         final Collection<Filter> filters) {

        // Null maps to JsonNull, and an existing JsonElement is returned as is, without
        // conversion.
        if (object == null) {
            return JsonNull.INSTANCE;
        } else if (object instanceof JsonElement elm) {
            return elm;
        }

        final Class<?> type = object.getClass();

        if (Collection.class.isAssignableFrom(type)) {
            return fromObjectCollection((Collection) object, transformers, filters);
        } else if (Map.class.isAssignableFrom(type)) {
            // Maps are expected to have String keys, which fromObjectMap iterates as String.
            return fromObjectMap((Map) object, transformers, filters);
        } else {
            // Anything else must be a scalar that primitiveFromObject handles.
            return primitiveFromObject(object);
        }
    }

    public static JsonObject toJsonObject(final Object object) {
        // getAsJsonObject throws IllegalStateException when the object serializes to something
        // other than a JSON object, such as a string or a list.
        return GSON.toJsonTree(object).getAsJsonObject();
    }

    public static <T> T fromJson(final JsonObject object, final Class<T> cls) {
        return GSON.fromJson(object, cls);
    }

    public static <T> T fromJson(final JsonObject object, final Type type) {
        return GSON.fromJson(object, type);
    }

    public abstract static class Transformers {
        public static final Collection<Transformer> DEFAULT =
            Collections.unmodifiableCollection(Arrays.asList(new DateTransformer()));

        public static class DateTransformer implements Transformer {
            /**
             * Protected and non-final, so subclasses may replace the set of date keys.
             */
            protected Collection<String> dateKeys = Arrays.asList("createdAt", "updatedAt");

            @Override
            public Transformation transform(final String key, final Object value) {
                // A Date is written as its getTime() milliseconds, a value already stored as a
                // Long is kept as a number, and null becomes JsonNull.
                if (value instanceof Date date) {
                    return new Transformation() {
                        public String getKey() {
                            return key;
                        }

                        public JsonElement getValue() {
                            return new JsonPrimitive(date.getTime());
                        }
                    };

                } else if (value instanceof Long || value == null) {
                    return new Transformation() {
                        public String getKey() {
                            return key;
                        }

                        public JsonElement getValue() {
                            return value == null ? JsonNull.INSTANCE : new JsonPrimitive((Long) value);
                        }
                    };
                }

                // Any value under a date key other than Date, Long or null is rejected.
                throw new RuntimeException("DateTransformer expected value to be Date, but found: " +
                    value.getClass().getCanonicalName());
            }

            public boolean accepts(final String key) {
                // Matching is exact and case-sensitive, so "created_at" or "CreatedAt" is not
                // transformed.
                return dateKeys.contains(key);
            }
        }
    }

    public abstract static class Filters {
        public static final Collection<Filter> DEFAULT =
            Collections.unmodifiableCollection(Arrays.asList(new UnderscoreFilter()));

        public static class UnderscoreFilter implements Filter {
            public boolean isIgnored(final String key) {
                // Only a leading underscore matches, so "_id" is dropped while "user_id" is kept.
                return key.startsWith("_");
            }
        }
    }

    private static JsonPrimitive primitiveFromObject(final Object object) {
        if (object instanceof Date) {
            return new JsonPrimitive(((Date) object).getTime());
        } else if (object instanceof String) {
            return new JsonPrimitive((String) object);
        } else if (object instanceof Number) {
            return new JsonPrimitive((Number) object);
        } else if (object instanceof Boolean) {
            return new JsonPrimitive((Boolean) object);
        } else if (object instanceof Character) {
            return new JsonPrimitive((Character) object);
        } else if (object instanceof UUID) {
            // UUIDs are written in string form; Dates here, as in DateTransformer, become epoch
            // milliseconds.
            return new JsonPrimitive(object.toString());
        }

        // Other types reach this throw, including Object arrays nested in maps or collections,
        // which are neither Collection nor Map.
        throw new RuntimeException("Expected Json primitive, but found object of type: " +
            object.getClass().getCanonicalName());
    }
}
