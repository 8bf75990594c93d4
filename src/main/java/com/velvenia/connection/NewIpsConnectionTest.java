package com.velvenia.connection;

import com.google.common.primitives.Bytes;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.utils.ScheduleUtils;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * periodically tests the connection through the proposed new IP addresses
 * programmatically, resolving the host of {@link NewIpsConnectionTest#URL}
 * to each of them in turn.
 */
@Singleton
public final class NewIpsConnectionTest extends AbstractIdleService {

    /**
     * status code to expect from {@link NewIpsConnectionTest#URL} if
     * the connection test succeeded
     */
    private static final int EXPECTED_STATUS_CODE = 418;

    /**
     * URL to send a GET request to and determine connection status; the setting
     * CONNECTION_TEST_URL replaces the default
     */
    private static final String URL = Optional.ofNullable(System.getenv("CONNECTION_TEST_URL"))
            .orElse("https://rest.service.example/test");

    /**
     * converts {@code ipAddress} of the form {@code rrr.sss.ttt.www} where
     * {@code rrr},{@code sss},{@code ttt}, and {@code www} are numbers between 0 and 255 to
     * a corresponding IPv4 address.
     *
     * @param ipAddress IP address in question
     * @return IPv4 address corresponding to value of {@code ipAddress}
     */
    private static Inet4Address fromIpAddressString(String ipAddress) {
        var byteList = new ArrayList<Byte>();
        for (var part : ipAddress.split("\\.")) {
            // A part that is empty, not numeric or outside the short range throws
            // NumberFormatException, which is an IllegalArgumentException. For example, "1..2"
            // fails here.
            var v = Short.parseShort(part);
            // Casting to byte wraps 200 to -56, but getByAddress reads it back as 200.
            if (0 <= v && v < 256)
                byteList.add((byte) v);
            else
                throw new IllegalArgumentException("Invalid number between 0 and 255: %s".formatted(part));
        }
        try {
            // A part count other than four, as in "1.2.3", makes getByAddress throw, which is
            // rethrown as IllegalArgumentException.
            return (Inet4Address) Inet4Address.getByAddress(Bytes.toArray(byteList));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * IP addresses to test the connection through; the setting CONNECTION_TEST_IPS, a
     * comma-separated list, replaces the defaults
     */
    private static final List<String> IP_ADDRESSES = Optional.ofNullable(System.getenv("CONNECTION_TEST_IPS"))
            .map(ips -> Arrays.stream(ips.split(",")).map(String::trim).filter(ip -> !ip.isEmpty()).toList())
            .orElse(List.of(
                    "203.0.113.10",
                    "203.0.113.11"));

    private ScheduledFuture<?> future;

    @Override
    protected void startUp() throws Exception {
        future = ScheduleUtils.scheduleWithFixedDelay(0, 24, TimeUnit.HOURS, this::testConnections);
    }

    @Override
    protected void shutDown() throws Exception {
        // Passing true interrupts a connection test that is still running.
        future.cancel(true);
    }

    private void testConnections() {
        for (var ipAddress : IP_ADDRESSES) {
            testConnection(ipAddress);
        }
    }

    private void testConnection(String ipAddress) {
        var logField = JsonKeyValuePair.kv("ipAddress", ipAddress);
        // All exceptions are logged here, so one failing address does not skip the rest and
        // nothing escapes to the scheduled task.
        try {
            var statusCode = testConnectionInner(ipAddress);
            // Only 418 counts as success; even 200 is logged as a failure.
            if (statusCode == EXPECTED_STATUS_CODE) {
                Log.info("connection_test_succeeded", logField);
            } else {
                Log.error("connection_test_failed", logField, JsonKeyValuePair.kv("statusCode", statusCode));
            }
        } catch (Exception e) {
            Log.error(e, "connection_test_failed", logField);
        }
    }

    private int testConnectionInner(String ipAddress) throws IOException {
        var inetAddress = fromIpAddressString(ipAddress);
        var dns = new ConstantDns(inetAddress);
        // A new client is built per address because the DNS override is set per client. A call
        // still running after 10 seconds throws an IOException.
        var client = new OkHttpClient.Builder()
                .callTimeout(Duration.ofSeconds(10))
                .dns(dns)
                .build();
        var request = new Request.Builder()
                .url(URL)
                .build();
        try (var response = client.newCall(request).execute()) {
            return response.code();
        }
    }

    private record ConstantDns(Inet4Address ipAddress) implements Dns {

        @NotNull
        @Override
        public List<InetAddress> lookup(@NotNull String hostname)
                throws UnknownHostException {
            // Every host name resolves to this one address, so the request reaches the chosen IP.
            // The URL's host is still used for the Host header and TLS certificate checks.
            return List.of(ipAddress);
        }
    }
}
