/*
 * Gets and keeps Microsoft Graph tokens. initiateAuthentication asks for a device code, returns
 * the user code to the caller, and starts pollForTokens on another thread. That thread asks the
 * token endpoint until the user signs in, the code expires, or pendingDeviceCode is replaced by a
 * newer sign-in or by deleteAuthentication. storeTokens saves each token answer, and
 * getAccessToken serves the cached access token or trades the refresh token for a new one. The
 * object's monitor guards the token fields and pendingDeviceCode, but the HTTP requests made while
 * polling run outside it.
 */
package com.velvenia.microsoft;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.gson.JsonObject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.logging.Log;
import com.velvenia.utils.ThreadUtils;
import com.velvenia.utils.URIUtils;
import com.velvenia.utils.json.JsonUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jspecify.annotations.Nullable;

/**
 * Microsoft sign-in for Universal Print by the OAuth 2.0 device-code flow against the endpoints
 * under MICROSOFT_LOGIN_URL (oauth2/v2.0/devicecode and oauth2/v2.0/token), as the app
 * MICROSOFT_CLIENT_ID. The refresh token is kept in microsoft-token.json in the application
 * directory; access tokens only in memory.
 */
@Singleton
public class MicrosoftAuthentication {

    /**
     * offline_access is the scope that makes the token endpoint return a refresh token along with
     * the access token.
     */
    private static final String SCOPE = "offline_access https://graph.microsoft.com/.default";
    /**
     * This is the grant type the token endpoint expects when it is polled with a device code.
     */
    private static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    private static final Path TOKEN_FILE = Environment.APPLICATION_DIRECTORY.resolve("microsoft-token.json");
    /**
     * An access token is treated as expired one minute early, so a token that is handed out does
     * not lapse while a request using it is still in flight.
     */
    private static final Duration EXPIRY_MARGIN = Duration.ofMinutes(1);

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Loaded once, when the object is created. An unreadable file leaves this null, which means
     * not signed in.
     */
    private @Nullable String refreshToken = readRefreshToken();
    private @Nullable String accessToken;
    /**
     * Only compared once accessToken is non-null, and by then storeTokens has set it.
     */
    private Instant accessTokenExpiry = Instant.MIN;
    /**
     * The device code being polled; a newer sign-in or a deletion ends the older polling.
     */
    private @Nullable String pendingDeviceCode;

    /**
     * Starts a sign-in and returns what the user must enter: {"userCode", "verificationUri",
     * "expiresIn" (seconds), "message"}. The tokens are fetched in the background once the user
     * has signed in.
     */
    public JsonObject initiateAuthentication() {
        // post throws on an error answer, so a refused device-code request reaches the caller and
        // no polling starts.
        JsonObject code = post("devicecode", new FormBody.Builder()
                .add("client_id", getClientId())
                .add("scope", SCOPE));
        String deviceCode = code.get("device_code").getAsString();
        // Falls back to 5 seconds when the answer gives no polling interval.
        int interval = code.has("interval") ? code.get("interval").getAsInt() : 5;
        Instant expiry = Instant.now().plusSeconds(code.get("expires_in").getAsLong());
        // Setting this before the new poller starts makes any older poller see a different code
        // when it next wakes, and stop.
        synchronized (this) {
            pendingDeviceCode = deviceCode;
        }
        // Polling runs on another thread so the caller gets the user code at once.
        ThreadUtils.run(() -> pollForTokens(deviceCode, interval, expiry));

        JsonObject answer = new JsonObject();
        answer.addProperty("userCode", code.get("user_code").getAsString());
        answer.addProperty("verificationUri", code.get("verification_uri").getAsString());
        answer.add("expiresIn", code.get("expires_in"));
        if (code.has("message")) {
            answer.add("message", code.get("message"));
        }
        return answer;
    }

    /**
     * Forgets all tokens, also the stored one, and stops a pending sign-in.
     */
    public synchronized void deleteAuthentication() {
        // Clearing this makes a running poller return at its next check. It also skips storeTokens
        // even when that poller's token request is already in flight, because the check is
        // repeated under the lock.
        pendingDeviceCode = null;
        refreshToken = null;
        accessToken = null;
        try {
            // deleteIfExists makes a deletion when never signed in a no-op rather than an error.
            Files.deleteIfExists(TOKEN_FILE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Log.info("microsoft_authentication_deleted");
    }

    /**
     * A valid access token, refreshed first when it has expired; throws when not signed in.
     */
    public synchronized String getAccessToken() {
        // For example, a token expiring at 12:00:00 is served until just before 11:59:00, and from
        // then on the refresh token is used.
        if (accessToken != null && Instant.now().isBefore(accessTokenExpiry.minus(EXPIRY_MARGIN))) {
            return accessToken;
        }
        if (refreshToken == null) {
            throw new IllegalStateException("Not signed in to Microsoft.");
        }
        // The request runs while the lock is held, so concurrent callers wait and then reuse the
        // token the first caller stored. storeTokens keeps the old refresh token when the answer
        // carries no new one.
        storeTokens(post("token", new FormBody.Builder()
                .add("client_id", getClientId())
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("scope", SCOPE)));
        return accessToken;
    }

    private void pollForTokens(String deviceCode, int intervalSeconds, Instant expiry) {
        // A local copy, because slow_down raises the interval for this poll only.
        int interval = intervalSeconds;
        try {
            while (Instant.now().isBefore(expiry)) {
                // Sleeping before the first request gives the user time to sign in.
                Thread.sleep(Duration.ofSeconds(interval).toMillis());
                // Checked after each sleep, so a replaced or deleted sign-in stops within one
                // interval without sending another request.
                synchronized (this) {
                    if (!deviceCode.equals(pendingDeviceCode)) {
                        return;
                    }
                }
                // postForResult returns an error answer instead of throwing, which the loop needs
                // in order to keep polling.
                JsonObject result = postForResult("token", new FormBody.Builder()
                        .add("client_id", getClientId())
                        .add("grant_type", DEVICE_CODE_GRANT)
                        .add("device_code", deviceCode));
                String error = result.has("error") ? result.get("error").getAsString() : null;
                if (error == null) {
                    synchronized (this) {
                        // Checked again under the lock, because a new sign-in or a deletion may
                        // have happened during the request.
                        if (deviceCode.equals(pendingDeviceCode)) {
                            pendingDeviceCode = null;
                            storeTokens(result);
                            Log.info("microsoft_authentication_completed");
                        }
                    }
                    return;
                } else if (error.equals("slow_down")) {
                    // Each slow_down adds five seconds, so 5 becomes 10, then 15.
                    interval += 5;
                } else if (!error.equals("authorization_pending")) {
                    Log.error("microsoft_authentication_failed", kv("error", error));
                    return;
                }
            }
            // Reached when the device code expires before the user has signed in.
            Log.warn("microsoft_authentication_expired");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Also catches a failure to write the token file and a missing MICROSOFT_CLIENT_ID, so
            // the background thread ends with a log entry.
            Log.error(e, "microsoft_authentication_failed");
        }
    }

    private synchronized void storeTokens(JsonObject tokens) {
        accessToken = tokens.get("access_token").getAsString();
        // Expiry is counted from when the answer is handled, not from when the request was sent.
        accessTokenExpiry = Instant.now().plusSeconds(tokens.get("expires_in").getAsLong());
        // Only a new refresh token is written to disk; access tokens stay in memory.
        if (tokens.has("refresh_token")) {
            refreshToken = tokens.get("refresh_token").getAsString();
            JsonObject stored = new JsonObject();
            stored.addProperty("refreshToken", refreshToken);
            try {
                Files.createDirectories(TOKEN_FILE.getParent());
                // The token is written to a temp file in the same directory and then moved
                // atomically, so the token file is either the old one or the complete new one,
                // never a partial write.
                Path temp = Files.createTempFile(TOKEN_FILE.getParent(), "microsoft-token", ".tmp");
                Files.writeString(temp, stored.toString());
                Files.move(temp, TOKEN_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static @Nullable String readRefreshToken() {
        try {
            // A missing file means not signed in. Malformed JSON or a missing refreshToken key is
            // logged and also gives null.
            return Files.exists(TOKEN_FILE)
                    ? JsonUtils.fromJsonString(Files.readString(TOKEN_FILE)).get("refreshToken").getAsString()
                    : null;
        } catch (IOException | RuntimeException e) {
            Log.error(e, "microsoft_token_unreadable");
            return null;
        }
    }

    private static String getClientId() {
        // The variable is read on every request, not once at start-up.
        return Optional.ofNullable(System.getenv("MICROSOFT_CLIENT_ID"))
                .orElseThrow(() -> new IllegalStateException("MICROSOFT_CLIENT_ID is not set."));
    }

    /**
     * Posts the form and returns the JSON answer; an error status throws.
     */
    private JsonObject post(String endpoint, FormBody.Builder form) {
        JsonObject result = postForResult(endpoint, form);
        if (result.has("error")) {
            throw new IllegalStateException("Microsoft sign-in " + endpoint + " failed: " + result);
        }
        return result;
    }

    /**
     * Posts the form and returns the JSON answer, which for an error status holds "error".
     */
    private JsonObject postForResult(String endpoint, FormBody.Builder form) {
        Request request = new Request.Builder()
                .url(URIUtils.append(Environment.MICROSOFT_LOGIN_URI, "oauth2/v2.0/" + endpoint).toString())
                .post(form.build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            // A missing or blank body becomes an empty object, so an error status still produces a
            // result.
            String body = response.body() == null ? "" : response.body().string();
            JsonObject result = body.isBlank() ? new JsonObject() : JsonUtils.fromJsonString(body);
            // The server's own error code is kept when the body has one. Otherwise the status is
            // marked, so a 503 with no JSON error becomes "http_503".
            if (!response.isSuccessful() && !result.has("error")) {
                result.addProperty("error", "http_" + response.code());
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
