package com.velvenia.utils;

import java.lang.reflect.Field;
import java.util.Optional;

public final class ReflectionUtils {

    private ReflectionUtils() {}

    /**
     * Empty when the class or field is missing, not an int, or closed to reflection.
     */
    public static Optional<Integer> readStaticInt(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return Optional.of(field.getInt(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return Optional.empty();
        }
    }
}
