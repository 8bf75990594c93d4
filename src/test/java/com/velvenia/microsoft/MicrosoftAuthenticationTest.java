/*
 * Drives a device-code sign-in from start to end against the running connector and the stub
 * sign-in server at stubs/microsoft-login, then checks that the token supplier returns the token,
 * later a renewed token, and nothing once the sign-in is deleted. The steps must run in this
 * order. The INITIATED reply carries the verification URI and user code, posting that code
 * completes the sign-in, and the connector's polling must store a token before the supplier can
 * return one. The server's record.jsonl shows which grants it answered.
 */
package com.velvenia.microsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velvenia.RunningConnector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/** Microsoft sign-in by device code at the sign-in stand-in (stubs/microsoft-login). */
class MicrosoftAuthenticationTest {

    @Test
    void signsInRefreshesTheExpiredTokenAndForgetsIt() throws Exception {
        RunningConnector running = RunningConnector.get();
        JsonObject initiated = running.send("INITIATE.MICROSOFT.UNIVERSAL.PRINT.AUTHENTICATION", new JsonObject(), 2).get(0);
        assertEquals("MICROSOFT.UNIVERSAL.PRINT.AUTHENTICATION.INITIATED", initiated.getAsJsonObject("meta").get("name").getAsString());
        JsonObject body = initiated.getAsJsonObject("body");

        // The user enters the code on the stand-in's page; the connector polls every second.
        HttpResponse<String> signedIn = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(body.get("verificationUri").getAsString()))
                .POST(HttpRequest.BodyPublishers.ofString("user_code=" + body.get("userCode").getAsString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, signedIn.statusCode());
        MicrosoftAccessTokenSupplier supplier = new MicrosoftAccessTokenSupplier();
        String token = null;
        // Retries every 200 ms for up to 10 seconds. getAccessToken throws IllegalStateException
        // while no token is stored, and the assertion fails the test once the deadline has passed.
        for (Instant end = Instant.now().plusSeconds(10); token == null; Thread.sleep(200)) {
            try {
                token = supplier.getAccessToken();
            } catch (IllegalStateException notYet) {
                assertTrue(Instant.now().isBefore(end), "not signed in");
            }
        }
        String record = Files.readString(RunningConnector.MICROSOFT_DATA.resolve("record.jsonl"));
        assertTrue(record.contains("\"access_token\":\"" + token + "\""));
        // A second call before renewal is due returns the same token, not a new one.
        assertEquals(token, supplier.getAccessToken());

        // The stand-in's tokens last 62 s, the connector renews them a minute early.
        Thread.sleep(2500);
        // Worked numbers: 62 s lifetime minus the 60 s early renewal leaves 2 s, so after 2.5 s
        // this call must come back with a refreshed token.
        String refreshed = supplier.getAccessToken();
        assertNotEquals(token, refreshed);
        record = Files.readString(RunningConnector.MICROSOFT_DATA.resolve("record.jsonl"));
        assertTrue(record.contains("\"grant_type\":\"refresh_token\"") && record.contains("\"access_token\":\"" + refreshed + "\""));

        JsonObject deleted = running.send("DELETE.MICROSOFT.UNIVERSAL.PRINT.AUTHENTICATION", new JsonObject(), 2).get(0);
        assertEquals("MICROSOFT.UNIVERSAL.PRINT.AUTHENTICATION.DELETED", deleted.getAsJsonObject("meta").get("name").getAsString());
        // After the deletion the supplier has no token again and throws, as it did before sign-in.
        assertThrows(IllegalStateException.class, supplier::getAccessToken);
    }
}
