/*
 * Each element is turned into a key and a value by the two mappers and added to the JsonObject as
 * one member. In a parallel stream, partial objects are merged by copying the right-hand members
 * into the left-hand object. The object is returned without a finishing step.
 */
package com.velvenia.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Collects a stream into a JsonObject, one member per element; a later element with the same key
 * replaces an earlier one.
 */
public class JsonMapCollector<T> implements Collector<T, JsonObject, JsonObject> {

    private final Function<? super T, ? extends String> keyMapper;
    private final Function<? super T, ? extends JsonElement> valueMapper;

    public JsonMapCollector(Function<? super T, ? extends String> keyMapper,
                            Function<? super T, ? extends JsonElement> valueMapper) {
        this.keyMapper = keyMapper;
        this.valueMapper = valueMapper;
    }

    @Override
    public Supplier<JsonObject> supplier() {
        return JsonObject::new;
    }

    @Override
    public BiConsumer<JsonObject, T> accumulator() {
        // JsonObject.add replaces any member that already has this key, so for duplicate keys the
        // last element accumulated wins.
        return (object, element) -> object.add(keyMapper.apply(element), valueMapper.apply(element));
    }

    @Override
    public BinaryOperator<JsonObject> combiner() {
        return (left, right) -> {
            // Copying right into left lets the later part of the stream win on a shared key. This
            // matches the sequential rule.
            right.entrySet().forEach(entry -> left.add(entry.getKey(), entry.getValue()));
            return left;
        };
    }

    @Override
    public Function<JsonObject, JsonObject> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        // Not CONCURRENT or UNORDERED, so partial results are combined in encounter order.
        return Set.of(Characteristics.IDENTITY_FINISH);
    }
}
