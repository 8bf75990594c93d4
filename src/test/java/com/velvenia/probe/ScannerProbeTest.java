/*
 * Probes scanner URIs on two schemes through the running connector, and reads eSCL capabilities
 * directly with EsclScanner. Reply bodies are compared as JSON text. probe works as in
 * PrinterProbeTest but always sends the type scanner, and it expects CONNECTOR.URI.PROBED as the
 * first reply.
 */
package com.velvenia.probe;

import static com.velvenia.RunningConnector.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvenia.RunningConnector;
import com.velvenia.escl.EsclScanner;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PROBE.CONNECTOR.URI of type scanner on the eSCL and Kyocera stand-ins and on a closed port, and the eSCL capabilities it reads. */
class ScannerProbeTest {

    @Test
    void findsBothScannersWithTheirMakeAndModelAndNothingOnAClosedPort() throws Exception {
        assertEquals("{\"result\":\"FOUND\",\"details\":{\"makeAndModel\":\"Velvenia Stand-in eSCL Scanner\"}}",
                probe("escl://localhost:" + RunningConnector.ESCL_PORT + "/eSCL"));
        assertEquals("{\"result\":\"FOUND\",\"details\":{\"makeAndModel\":\"Velvenia Stand-in Kyocera Scanner\"}}",
                probe("kyocera://localhost:" + RunningConnector.KYOCERA_PORT));
        // Nothing answering on port 1 gives NOT_FOUND with empty details, not ERROR.
        assertEquals("{\"result\":\"NOT_FOUND\",\"details\":{}}", probe("escl://localhost:1/eSCL"));
    }

    @Test
    void readsTheContentTypesOfEachEsclSettingProfile() {
        var capabilities = new EsclScanner(URI.create("http://localhost:" + RunningConnector.ESCL_PORT + "/eSCL/")).getCapabilities();
        var profile = capabilities.Platen.PlatenInputCaps.SettingProfiles.get(0);
        // Only the first platen setting profile is checked. Its content types are sorted first, so
        // the order in the capabilities document does not matter.
        assertEquals(List.of("Photo", "Text"), profile.ContentTypes.stream().map(type -> type.text).sorted().toList());
    }

    private static String probe(String uri) throws Exception {
        var replies = RunningConnector.get().send("PROBE.CONNECTOR.URI", json("{\"uri\": \"" + uri + "\", \"type\": \"scanner\"}"), 3);
        assertEquals("CONNECTOR.URI.PROBED", replies.get(0).getAsJsonObject("meta").get("name").getAsString());
        return replies.get(0).getAsJsonObject("body").toString();
    }
}
