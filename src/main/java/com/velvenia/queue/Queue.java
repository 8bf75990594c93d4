package com.velvenia.queue;

import com.velvenia.taskqueue.Task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An unbounded in-memory FIFO of tasks; one consumer takes them in the order they were added.
 */
public class Queue<T> {
    private final BlockingQueue<Task<T>> tasks = new LinkedBlockingQueue<>();

    public void add(Task<T> task) {
        tasks.add(task);
    }

    /**
     * Blocks until a task is available.
     */
    public Task<T> take() throws InterruptedException {
        return tasks.take();
    }
}
