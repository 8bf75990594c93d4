/*
 * Finds IPP and IPPS printers over mDNS. One collector listens for both service types while the
 * caller's thread sleeps a fixed six seconds. Each resolved service is recorded as a type, name,
 * IPv4 address and port, and each record becomes an IppServer whose URI scheme comes from the
 * type. A service that announces several IPv4 addresses gives one server per address. Identical
 * records collapse because they go into a set. An I/O failure or an interruption comes out as an
 * unchecked exception.
 */
package com.velvenia.print.ipp.mdns;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class IppServerFinder {
    private static final int WAIT_MS = 6000;
    /**
     * Keys are the exact mDNS service types listened for, and each value is the URI scheme used
     * for servers of that type.
     */
    private static final Map<String, String> MDNS_TYPE_TO_SCHEME = Map.of(
            "_ipp._tcp.local.", "ipp",
            "_ipps._tcp.local.", "ipps"
    );

    /**
     * Discovers available IPP printers on the network using mDNS. Blocks until a predefined timeout is reached!
     */
    public static synchronized List<IppServer> findServers() {
        ServiceCollector collector = new ServiceCollector();

        try (JmmDNS mdns = JmmDNS.Factory.getInstance()) {
            for (var type : MDNS_TYPE_TO_SCHEME.keySet()) {
                mdns.addServiceListener(type, collector);
            }
            // Results come only from services resolved before this sleep ends and the JmmDNS
            // instance is closed by the try block.
            Thread.sleep(WAIT_MS);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        return collector.serviceInfo.stream().map(IppServerFinder::toIppServer).toList();
    }

    private static IppServer toIppServer(BasicServiceInfo info) {
        var scheme = MDNS_TYPE_TO_SCHEME.get(info.type);
        try {
            // The host is the numeric IPv4 address, not the service name, and the path is the
            // root.
            var uri = new URI("%s://%s:%s/".formatted(scheme, info.address.getHostAddress(), info.port));
            return new IppServer(info.name, uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private record BasicServiceInfo(String type, String name, Inet4Address address, int port) {

    }
    
    private static class ServiceCollector implements ServiceListener {
        final Set<BasicServiceInfo> serviceInfo = new HashSet<>();

        @Override
        public void serviceAdded(ServiceEvent serviceEvent) {

        }

        @Override
        public void serviceRemoved(ServiceEvent serviceEvent) {

        }

        @Override
        public void serviceResolved(ServiceEvent serviceEvent) {
            // JmDNS delivers events on its own threads, so additions to the set are serialized on
            // the collector.
            synchronized (this) {
                var info = serviceEvent.getInfo();
                Arrays.stream(info.getInet4Addresses()).forEach(address ->
                serviceInfo.add(new BasicServiceInfo(
                        serviceEvent.getType(),
                        serviceEvent.getName(),
                        address,
                        info.getPort())));
            }
        }
    }
}
