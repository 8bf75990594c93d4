package com.velvenia.taskqueue;

/**
 * Consumes the tasks of the queue named in its config; TaskRunnerService calls handle per task.
 */
public interface TaskSubscriber<T> {
    String getName();

    void handle(Task<T> task);

    ConsumptionConfig<T> getConfig();
}
