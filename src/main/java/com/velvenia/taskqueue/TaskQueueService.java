package com.velvenia.taskqueue;

import com.google.inject.Singleton;
import com.velvenia.queue.Queue;

/**
 * Turns published task contexts into tasks on their queue.
 */
@Singleton
public class TaskQueueService {
    public <T> void publishTask(Queue<T> queue, Task.Context<T> context) {
        queue.add(new Task<>(context));
    }
}
