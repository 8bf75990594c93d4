/*
 * Turns the injected task subscribers, plus one made for each physical device, into long-lived
 * consumer threads when the service starts. startUp reads the subscriber set through the provider
 * and the device list from the registry at that moment, so the registry must already hold devices,
 * since getDevices throws before they are fetched. Each thread runs consume, which blocks on its
 * subscriber's queue and passes tasks through handle, where a failure is logged so the loop keeps
 * going. shutDown only interrupts the threads and does not wait for them to end.
 */
package com.velvenia;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.logging.Log;
import com.velvenia.print.submission.SubmitDocumentsTask;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskSubscriber;
import com.velvenia.utils.ThreadUtils;
import com.velvenia.utils.VelveniaThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gives every task subscriber a consumer thread that takes its queue's tasks and handles them in
 * order, or hands each to the global pool when the subscriber consumes concurrently. Besides the
 * bound subscribers, each physical device gets a SubmitDocumentsTask. Subscribers are built at
 * start, after the devices are known.
 */
@Singleton
public class TaskRunnerService extends AbstractIdleService {

    /**
     * Builds the per-device subscriber; startUp calls it once for each physical device and adds
     * the result to the subscriber list.
     */
    public interface SubmitDocumentsTaskFactory {
        SubmitDocumentsTask create(PhysicalDevice device);
    }

    /**
     * Resolved only in startUp, not in the constructor, so the set is built when the service
     * starts.
     */
    private final Provider<Set<TaskSubscriber<?>>> subscribers;
    private final SubmitDocumentsTaskFactory submitDocumentsTaskFactory;
    private final DeviceRegistry deviceRegistry;
    /**
     * Filled by startUp and kept so that shutDown can interrupt every consumer thread it started.
     */
    private final List<Thread> consumers = new ArrayList<>();

    @Inject
    public TaskRunnerService(Provider<Set<TaskSubscriber<?>>> subscribers,
                             SubmitDocumentsTaskFactory submitDocumentsTaskFactory,
                             DeviceRegistry deviceRegistry) {
        this.subscribers = subscribers;
        this.submitDocumentsTaskFactory = submitDocumentsTaskFactory;
        this.deviceRegistry = deviceRegistry;
    }

    @Override
    protected void startUp() {
        // Copied into a mutable list because the per-device subscribers are appended to it.
        List<TaskSubscriber<?>> all = new ArrayList<>(subscribers.get());
        deviceRegistry.getDevices().getPhysicalDevices().forEach(device -> all.add(submitDocumentsTaskFactory.create(device)));
        for (TaskSubscriber<?> subscriber : all) {
            // Each subscriber gets its own thread, concurrent ones too: for those the thread only
            // takes from the queue and the pool does the handling.
            Thread consumer = VelveniaThreadFactory.newThreadWithName(() -> consume(subscriber), subscriber.getName());
            consumers.add(consumer);
            consumer.start();
        }
    }

    @Override
    protected void shutDown() {
        // Interrupting wakes a thread blocked in take, which throws InterruptedException and ends
        // consume; work already handed to the pool is not touched here.
        consumers.forEach(Thread::interrupt);
    }

    private static <T> void consume(TaskSubscriber<T> subscriber) {
        var config = subscriber.getConfig();
        try {
            // The flag check ends the loop when an interrupt arrives while a task is being handled
            // rather than during take.
            while (!Thread.currentThread().isInterrupted()) {
                Task<T> task = config.queue().take();
                // With concurrent set, the next take happens at once, so tasks from one queue may
                // run in parallel and finish out of order; otherwise each task finishes before the
                // next is taken.
                if (config.concurrent()) {
                    ThreadUtils.run(() -> handle(subscriber, task));
                } else {
                    handle(subscriber, task);
                }
            }
        } catch (InterruptedException ignored) {
            // Stopped.
        }
    }

    /**
     * Catches every Exception so a failed task neither ends the consumer loop nor escapes onto a
     * pool thread; Errors still propagate.
     */
    private static <T> void handle(TaskSubscriber<T> subscriber, Task<T> task) {
        try {
            subscriber.handle(task);
        } catch (Exception e) {
            Log.error(e, "task_failed", kv("subscriber", subscriber.getName()));
        }
    }
}
