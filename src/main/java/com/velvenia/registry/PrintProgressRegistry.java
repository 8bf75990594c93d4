package com.velvenia.registry;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;

/**
 * How far each submit task has got, so a task that runs again resumes after its done documents.
 * Kept in memory, like the tasks themselves.
 */
@Singleton
public class PrintProgressRegistry {

    private final Map<UUID, Status> statuses = new ConcurrentHashMap<>();

    /**
     * A task not seen before has done nothing yet.
     */
    public Status getStatus(UUID taskId) {
        return statuses.getOrDefault(taskId, Status.builder().build());
    }

    public void setStatus(UUID taskId, Status status) {
        statuses.put(taskId, status);
    }

    @Builder
    public static class Status {
        public final int documentsDone;
        public final int partsDone;
        /**
         * The printer's id of the job being printed, if any.
         */
        @Builder.Default
        public final Optional<String> currentPrintJob = Optional.empty();
    }
}
