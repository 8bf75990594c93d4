/*
 * The supplier makes an empty JsonArray and the accumulator appends each element to it. In a
 * parallel stream, the combiner appends the right-hand array's elements after the left-hand ones,
 * so encounter order holds. The finisher returns the array as it is.
 */
package com.velvenia.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Collects a stream of JSON elements into a JsonArray, in stream order.
 */
public class JsonArrayCollector implements Collector<JsonElement, JsonArray, JsonArray> {

    @Override
    public Supplier<JsonArray> supplier() {
        return JsonArray::new;
    }

    @Override
    public BiConsumer<JsonArray, JsonElement> accumulator() {
        return JsonArray::add;
    }

    @Override
    public BinaryOperator<JsonArray> combiner() {
        return (left, right) -> {
            left.addAll(right);
            return left;
        };
    }

    @Override
    public Function<JsonArray, JsonArray> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        // IDENTITY_FINISH lets the stream skip the finisher. Because it lacks CONCURRENT and
        // UNORDERED, parallel streams build separate arrays and merge them in order.
        return Set.of(Characteristics.IDENTITY_FINISH);
    }
}
