/*
 * Builds two joined network namespaces with netns.sh, runs DiscoverInNamespace as a child JVM in
 * the connector's namespace, and checks that the printed LOCAL.DEVICES event lists exactly one
 * printer with its URI, name and capabilities. Every command goes through run, which merges stderr
 * into stdout and fails the test on a non-zero exit code. That covers setup, the child and
 * teardown alike. Teardown sits in finally, so the namespaces are removed even when an assertion
 * fails.
 */
package com.velvenia.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvenia.RunningConnector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * DISCOVER.LOCAL.DEVICES finds an IPP printer announced over mDNS. mDNS must not leave
 * this machine, so stubs/mdns/netns.sh makes two network namespaces joined by a veth pair, with
 * ippeveprinter and its JmDNS announcement in one, and DiscoverInNamespace runs the discovery in
 * the other (needs root).
 */
class LocalDevicesDiscoveryTest {

    @Test
    void findsAPrinterAnnouncedOverMdnsWithItsCapabilities() throws Exception {
        String port = RunningConnector.IPP_PORT;
        // netns.sh receives NS and PORT as environment variables. The child below runs in the
        // namespace with this base name plus "-conn", so both names must be built from the same
        // port.
        Map<String, String> namespaces = Map.of("NS", "velvenia-test-" + port, "PORT", port);
        run(namespaces, "bash", "stubs/mdns/netns.sh", "up");
        try {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // target/classpath.txt must exist before the test runs, or readString throws. The ':'
            // separator only works on Unix-like systems, as ip netns does.
            String classPath = "target/test-classes:target/classes:" + Files.readString(Path.of("target/classpath.txt")).trim();
            String output = run(Map.of(), "ip", "netns", "exec", "velvenia-test-" + port + "-conn",
                    java, "-cp", classPath, DiscoverInNamespace.class.getName());
            // stderr is merged, so the child's output can also hold log lines and only the first
            // JSON event line is parsed. If there is no such line, the whole output becomes the
            // failure message.
            JsonObject event = JsonParser.parseString(output.lines().filter(line -> line.startsWith("{\"meta\"")).findFirst()
                    .orElseThrow(() -> new AssertionError(output))).getAsJsonObject();
            assertEquals("LOCAL.DEVICES", event.getAsJsonObject("meta").get("name").getAsString());
            var printers = event.getAsJsonObject("body").getAsJsonArray("printers");
            assertEquals(1, printers.size());
            JsonObject printer = printers.get(0).getAsJsonObject();
            assertEquals("ipp://10.77.0.2:" + port + "/ipp/print", printer.get("uri").getAsString());
            assertEquals("LAN Printer", printer.get("name").getAsString());
            // The comparison is on serialized JSON text, so key order and array order both have to
            // match exactly.
            assertEquals("{\"paperFormats\":[\"LETTER\",\"LEGAL\",\"A4\"],\"colorModes\":[\"STANDARD_MONOCHROME\",\"STANDARD_COLOR\"],"
                    + "\"duplexModes\":[\"DUPLEX_NONE\",\"DUPLEX_LONG_EDGE\",\"DUPLEX_SHORT_EDGE\"]}", printer.get("capabilities").toString());
        } finally {
            run(namespaces, "bash", "stubs/mdns/netns.sh", "down");
        }
    }

    /**
     * All output is read before waitFor, so a chatty child cannot block on a full pipe. The env
     * entries are added on top of the inherited environment rather than replacing it.
     */
    private static String run(Map<String, String> env, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
