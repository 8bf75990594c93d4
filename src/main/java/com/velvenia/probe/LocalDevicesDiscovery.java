/*
 * A JQE discoverer listens in the background only while the blocking mDNS search runs, and it is
 * stopped even if the search throws. Each IPP server's URI is then queried for its devices, and
 * duplicates are dropped. Each JQE host found becomes an envisionware-jqe URI, and both lists go
 * out in one event that references the request.
 */
package com.velvenia.probe;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.aspects.SingleEventHandler;
import com.velvenia.envisionwarejqe.EnvisionwareJqeDiscoverer;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;
import com.velvenia.print.DiscoveredDevice;
import com.velvenia.print.ipp.IppPrinterProvider;
import com.velvenia.print.ipp.mdns.IppServer;
import com.velvenia.print.ipp.mdns.IppServerFinder;
import com.velvenia.utils.json.JsonUtils;

import java.net.URI;
import java.util.List;

/**
 * Answers DISCOVER.LOCAL.DEVICES with LOCAL.DEVICES: the IPP printers announced over mDNS, with
 * their capabilities, and the EnvisionWare JQE servers heard while the mDNS search runs. One
 * discovery at a time; each takes the mDNS search's few seconds.
 */
@Singleton
public class LocalDevicesDiscovery implements SingleEventHandler {
    /**
     * One provider, shared across calls; handle is synchronized, so it is used by one discovery at
     * a time.
     */
    private static final IppPrinterProvider IPP_PROVIDER = new IppPrinterProvider();

    private final EventService eventService;

    @Inject
    public LocalDevicesDiscovery(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.DISCOVER_LOCAL_DEVICES;
    }

    @Override
    public synchronized void handle(Event event) {
        // A new discoverer for each request, so hosts heard in an earlier discovery are never
        // reported again.
        var jqeDiscoverer = new EnvisionwareJqeDiscoverer();
        jqeDiscoverer.start();
        List<IppServer> ippServers;
        try {
            ippServers = IppServerFinder.findServers();
        } finally {
            // Stopped in finally so that a failed mDNS search does not leave the listener running;
            // its hosts are read only after it has stopped.
            jqeDiscoverer.stop();
        }

        List<DiscoveredDevice> printers = ippServers.stream()
                .flatMap(server -> IPP_PROVIDER.discoverDevices(server.uri()).stream())
                .distinct()
                .toList();
        List<URI> jqeServers = jqeDiscoverer.foundHosts().stream()
                .map(host -> URI.create("envisionware-jqe:" + host))
                .toList();

        Log.info("local_devices_discovered", kv("printers", printers.size()), kv("envisionwareJqeServers", jqeServers.size()));
        eventService.publishWithReference(ProducedEventName.LOCAL_DEVICES, event,
                kv("printers", JsonUtils.toGsonTree(printers)),
                kv("envisionwareJqeServers", JsonUtils.toGsonTree(jqeServers)));
    }
}
