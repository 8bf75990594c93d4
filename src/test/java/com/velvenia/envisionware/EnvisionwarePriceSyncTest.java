/*
 * Checks the device config updates that the EnvisionWare price sync sends at start from the JQE
 * server's printer families, and the logs it writes for pricing it cannot map. get starts that
 * server before the cloud server, so the sync finds it.
 */
package com.velvenia.envisionware;

import static com.velvenia.RunningConnector.awaitSent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.RunningConnector;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The EnvisionWare price sync at start, from the JQE stand-in's printer families. */
class EnvisionwarePriceSyncTest {
    private static final Duration WAIT = Duration.ofSeconds(30);
    /**
     * The per-page price keys for monochrome and colour at the one paper size this test checks.
     */
    private static final String MONO = "printer.prices.297000x210000.STANDARD_MONOCHROME.pricePerPage";
    private static final String COLOUR = "printer.prices.297000x210000.STANDARD_COLOR.pricePerPage";

    @BeforeAll
    static void start() throws Exception {
        RunningConnector.get();
    }

    @Test
    void sendsPricesAndUnitLimitsPerDeviceAndLogsMismatches() throws Exception {
        // Mono: 10 a page simplex, 15 a sheet duplex (the simplex price is kept); colour: 50 both ways.
        JsonObject first = update("d5000000-0000-4000-8000-000000000001");
        assertEquals(10, first.get(MONO).getAsInt());
        assertEquals(50, first.get(COLOUR).getAsInt());
        // Each printer family's page and sheet limits are sent per device: 3 pages and 10 sheets
        // here.
        assertEquals(3, first.get("printer.capabilities.maxPagesPerDocument").getAsInt());
        assertEquals(10, first.get("printer.capabilities.maxSheetsPerDocument").getAsInt());

        JsonObject second = update("d5000000-0000-4000-8000-000000000002");
        assertEquals(10, second.get(MONO).getAsInt());
        // The second device gets no colour price and an explicit JSON null as its sheet limit,
        // next to a page limit of 20.
        assertTrue(!second.has(COLOUR) && second.get("printer.capabilities.maxSheetsPerDocument").isJsonNull());
        assertEquals(20, second.get("printer.capabilities.maxPagesPerDocument").getAsInt());

        // Each reason is awaited separately, and since every awaitSent scans the whole record, the
        // order the logs were sent in does not matter.
        for (String reason : new String[] {"free_units", "price_per_sheet", "different_duplex_pricing"}) {
            awaitSent("REGISTER.CONNECTOR.LOGS.V2", body -> body.toString().contains("\"reason\":\"" + reason + "\""), WAIT);
        }
    }

    private static JsonObject update(String deviceId) throws Exception {
        // Requiring the MONO key skips any earlier config update for the same device that carries
        // no price.
        return awaitSent("UPDATE.DEVICE.CONFIG", body -> body.get("deviceId").getAsString().equals(deviceId) && body.has(MONO), WAIT);
    }
}
