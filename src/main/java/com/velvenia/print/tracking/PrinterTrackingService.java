/*
 * Uses Guava's AbstractIdleService lifecycle: startUp schedules trackPrinters and shutDown cancels
 * the schedule. Each run reads the device list again, so devices added or removed are picked up at
 * the next run. A run only publishes tasks, with no context, to the TrackPrinter queue; the
 * printer work happens where that queue is consumed.
 */
package com.velvenia.print.tracking;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.print.model.TrackPrinter;
import com.velvenia.queue.Queue;
import com.velvenia.taskqueue.Task;
import com.velvenia.taskqueue.TaskQueueService;
import com.velvenia.utils.ScheduleUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Every 30 seconds, queues a TrackPrinter task for each physical device's printer; TrackPrinterTask
 * reads and publishes its state.
 */
@Singleton
public class PrinterTrackingService extends AbstractIdleService {
    private static final long INTERVAL_SECONDS = 30;

    private final DeviceRegistry deviceRegistry;
    private final TaskQueueService taskQueueService;
    private final Queue<TrackPrinter> queue;
    private ScheduledFuture<?> scheduledFuture;

    @Inject
    public PrinterTrackingService(DeviceRegistry deviceRegistry, TaskQueueService taskQueueService, Queue<TrackPrinter> queue) {
        this.deviceRegistry = deviceRegistry;
        this.taskQueueService = taskQueueService;
        this.queue = queue;
    }

    @Override
    protected void startUp() {
        // The first run starts at once. A fixed delay counts the 30 seconds from the end of one
        // run to the start of the next, so runs never overlap.
        scheduledFuture = ScheduleUtils.scheduleWithFixedDelay(0, INTERVAL_SECONDS, TimeUnit.SECONDS, this::trackPrinters);
    }

    @Override
    protected void shutDown() {
        // true interrupts a run that is in progress; scheduledFuture is assigned in startUp, which
        // the service lifecycle runs before shutDown.
        scheduledFuture.cancel(true);
    }

    private void trackPrinters() {
        for (PhysicalDevice device : deviceRegistry.getDevices().getPhysicalDevices()) {
            taskQueueService.publishTask(queue, Task.Context.create(null, new TrackPrinter(device.getPrinterUri())));
        }
    }
}
