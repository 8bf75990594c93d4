package com.velvenia.taskqueue;

import com.velvenia.event.Event;
import com.velvenia.event.ServerTime;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * One unit of work on a queue: its details, the event that caused it (if any) and the time the
 * original request was received. A task made from another task keeps that task's timestamp.
 */
public final class Task<T> {
    private final @Nullable Event event;
    private final T details;
    private final Instant timestamp;

    Task(Context<T> context) {
        this.event = context.event();
        this.details = context.details();
        this.timestamp = context.parent() == null ? ServerTime.now() : context.parent().getTimestamp();
    }

    public T getDetails() {
        return details;
    }

    public @Nullable Event getEvent() {
        return event;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * What is published to a queue; TaskQueueService turns it into a Task.
     */
    public record Context<T>(@Nullable Task<?> parent, @Nullable Event event, T details) {
        public static <T> Context<T> create(@Nullable Event event, T details) {
            return new Context<>(null, event, details);
        }
    }
}
