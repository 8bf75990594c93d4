/*
 * All callers asking for the same printer URI share one queue. computeIfAbsent on the concurrent
 * map creates it atomically, so concurrent first calls still share one queue, and nothing here
 * ever removes it.
 */
package com.velvenia.print.queue;

import com.google.inject.Singleton;
import com.velvenia.print.model.SubmitDocumentsJob;
import com.velvenia.queue.Queue;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One submit queue per printer URI, made on first use.
 */
@Singleton
public class SubmitQueues {
    private final Map<URI, Queue<SubmitDocumentsJob>> queues = new ConcurrentHashMap<>();

    public Queue<SubmitDocumentsJob> getSubmitDocumentsJobsQueue(URI printerUri) {
        return queues.computeIfAbsent(printerUri, uri -> new Queue<>());
    }
}
