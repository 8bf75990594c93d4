package com.velvenia.print;

import com.velvenia.model.LogContextAttribtute;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskSubscriber;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.tinylog.ThreadContext;

/**
 * Puts the fields of the task's details marked with {@link LogContextAttribtute} into the
 * logging thread context while the task is handled, and removes them afterwards.
 */
public abstract class ContextAwareTaskSubscriber<T> implements TaskSubscriber<T> {

    @Override
    public final void handle(Task<T> task) {
        Map<String, String> context = getLogContext(task.getDetails());
        context.forEach(ThreadContext::put);
        try {
            handleTask(task);
        } finally {
            context.keySet().forEach(ThreadContext::remove);
        }
    }

    protected abstract void handleTask(Task<T> task);

    private static Map<String, String> getLogContext(Object details) {
        Map<String, String> context = new HashMap<>();
        for (Field field : details.getClass().getDeclaredFields()) {
            LogContextAttribtute attribute = field.getAnnotation(LogContextAttribtute.class);
            if (attribute != null) {
                try {
                    field.setAccessible(true);
                    context.put(attribute.value(), String.valueOf(field.get(details)));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // A field that cannot be read is left out of the context.
                }
            }
        }
        return context;
    }
}
