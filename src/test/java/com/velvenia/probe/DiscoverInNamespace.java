/*
 * Runs one local-device discovery in its own JVM and prints the outcome for a parent test to read.
 * An anonymous EventService prints each published event as a JSON line, throws on the
 * request-and-response and stream calls, and reports itself connected. main builds a
 * DISCOVER.LOCAL.DEVICES event, hands it to LocalDevicesDiscovery.handle, and then ends the JVM
 * itself.
 */
package com.velvenia.probe;

import com.google.gson.JsonObject;
import com.velvenia.event.Event;
import com.velvenia.event.service.EventService;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

/**
 * Run by LocalDevicesDiscoveryTest inside the connector's network namespace (ip netns exec): answers
 * one DISCOVER.LOCAL.DEVICES through LocalDevicesDiscovery and prints the event it publishes.
 */
public final class DiscoverInNamespace {
    public static void main(String[] args) {
        EventService printing = new EventService() {
            @Override
            public void publish(Event event) {
                // The parent test parses the first output line that starts with {"meta", so each
                // event must stay on one line.
                System.out.println(event.toJson());
            }

            @Override
            public Single<Event> publishForResponse(Event event) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Observable<Event> getEventStream() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        };
        JsonObject meta = new JsonObject();
        meta.addProperty("name", "DISCOVER.LOCAL.DEVICES");
        meta.addProperty("correlationId", "discover-in-namespace");
        meta.addProperty("replyTo", "test");
        meta.add("credentials", new JsonObject());
        new LocalDevicesDiscovery(printing).handle(Event.builder().setMeta(meta).build());
        // The parent's run helper fails on any non-zero exit code, so the process must end with 0.
        System.exit(0);
    }
}
