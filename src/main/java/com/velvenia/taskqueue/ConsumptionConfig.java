package com.velvenia.taskqueue;

import com.velvenia.queue.Queue;

/**
 * The queue a subscriber consumes and whether its tasks may run concurrently (otherwise one at a
 * time, in queue order).
 */
public record ConsumptionConfig<T>(Queue<T> queue, boolean concurrent) {

    public static <T> Builder<T> builder(Queue<T> queue) {
        return new Builder<>(queue);
    }

    public static final class Builder<T> {
        private final Queue<T> queue;
        private boolean concurrent;

        private Builder(Queue<T> queue) {
            this.queue = queue;
        }

        public Builder<T> concurrent(boolean concurrent) {
            this.concurrent = concurrent;
            return this;
        }

        public ConsumptionConfig<T> build() {
            return new ConsumptionConfig<>(queue, concurrent);
        }
    }
}
