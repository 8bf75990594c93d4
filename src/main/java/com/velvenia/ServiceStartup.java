package com.velvenia;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.common.util.concurrent.Service;
import com.velvenia.logging.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts services one by one, waiting for each to run, and stops them in reverse order.
 */
public class ServiceStartup {
    private final Deque<Service> started = new ArrayDeque<>();

    public synchronized void start(Service service) {
        service.startAsync().awaitRunning();
        started.push(service);
        Log.info("service_started", kv("service", service.getClass().getSimpleName()));
    }

    /**
     * A service that fails to stop is logged and the others are still stopped.
     */
    public synchronized void stopAll() {
        while (!started.isEmpty()) {
            Service service = started.pop();
            try {
                service.stopAsync().awaitTerminated();
            } catch (Exception e) {
                Log.error(e, "service_stop_failed", kv("service", service.getClass().getSimpleName()));
            }
        }
    }
}
