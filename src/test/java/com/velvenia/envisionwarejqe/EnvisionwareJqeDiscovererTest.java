package com.velvenia.envisionwarejqe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvenia.RunningConnector;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The JQE part of DISCOVER.LOCAL.DEVICES: what its handler gets from the discoverer while it
 * searches. (The handler's mDNS search would reach the host's interfaces, so it is not run here.)
 */
class EnvisionwareJqeDiscovererTest {

    @Test
    void hearsTheServerThatAnnouncesItself() throws Exception {
        RunningConnector.get();
        var discoverer = new EnvisionwareJqeDiscoverer();
        discoverer.start();
        try {
            Thread.sleep(2500);
        } finally {
            discoverer.stop();
        }
        assertEquals(Set.of("127.0.0.1"), discoverer.foundHosts());
    }
}
