package com.velvenia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * For tests that end the process (migration, refused claims and devices, restart): a connector run
 * as its own JVM of Main, as the start command runs it, against its own cloud stand-in on the given
 * port with an empty data folder (so no devices), under target/child-&lt;name&gt;/.
 */
public final class ChildConnector implements AutoCloseable {
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    public final Path dir;
    public final Path cloudData;
    public final Path home;
    private final int port;
    private final List<Process> processes = new ArrayList<>();
    private int runs;

    public ChildConnector(String name, int port) throws Exception {
        this.port = port;
        dir = Path.of("target", "child-" + name);
        cloudData = dir.resolve("cloud");
        home = dir.resolve("home");
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(cloudData.resolve("answers"));
        Files.createDirectories(home);
        RunningConnector.installCloudPackages();
        ProcessBuilder cloud = new ProcessBuilder("node", "stubs/cloud/server.js").redirectErrorStream(true)
                .redirectOutput(dir.resolve("cloud.log").toFile());
        cloud.environment().putAll(Map.of("CLOUD_PORT", String.valueOf(port), "CLOUD_DATA_DIR", cloudData.toString()));
        processes.add(cloud.start());
        for (int attempt = 0; ; attempt++) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create(cli("status"))).build(), HttpResponse.BodyHandlers.discarding());
                break;
            } catch (IOException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Starts Main with the settings pointed at this stand-in, plus the given ones; its output goes to log(run). */
    public Process start(Map<String, String> settings) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classPath = "target/classes:" + Files.readString(Path.of("target/classpath.txt")).trim();
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", classPath, "com.velvenia.Main")
                .redirectErrorStream(true).redirectOutput(log(++runs).toFile());
        builder.environment().putAll(Map.of(
                "WEBSOCKET_URL", url(""), "FILES_URL", url("/files"), "PREVIEW_URL", url("/previews"),
                "PREPROCESS_URL", url("/preprocess"), "CONNECTION_TEST_URL", url("/connection-test"),
                "CONNECTION_TEST_IPS", "127.0.0.1", "APPLICATION_DIRECTORY", home.toString(),
                "SETTINGS_FILE", home.resolve("settings.properties").toString()));
        builder.environment().putAll(settings);
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    public Path log(int run) {
        return dir.resolve("connector-" + run + ".log");
    }

    /** Waits until the run's log holds the text. */
    public void awaitLog(int run, String text, Duration timeout) throws Exception {
        Instant end = Instant.now().plus(timeout);
        while (!Files.exists(log(run)) || !Files.readString(log(run)).contains(text)) {
            if (Instant.now().isAfter(end)) {
                throw new AssertionError("no \"" + text + "\" in " + log(run) + " within " + timeout);
            }
            Thread.sleep(100);
        }
    }

    /** What the stand-in recorded in the given direction with the given name, oldest first: {at, event}. */
    public List<JsonObject> recorded(String direction, String name) throws IOException {
        Path record = cloudData.resolve("record.jsonl");
        if (!Files.exists(record)) {
            return List.of();
        }
        try (Stream<String> lines = Files.lines(record)) {
            return lines.map(line -> JsonParser.parseString(line).getAsJsonObject())
                    .filter(entry -> direction.equals(entry.get("dir").getAsString()) && entry.has("event"))
                    .filter(entry -> name.equals(entry.getAsJsonObject("event").getAsJsonObject("meta").get("name").getAsString()))
                    .toList();
        }
    }

    /** Waits until the connector has sent the event the given number of times. */
    public List<JsonObject> awaitSent(String name, int count, Duration timeout) throws Exception {
        Instant end = Instant.now().plus(timeout);
        List<JsonObject> sent;
        while ((sent = recorded("from-connector", name)).size() < count) {
            if (Instant.now().isAfter(end)) {
                throw new AssertionError(count + " " + name + " not sent within " + timeout);
            }
            Thread.sleep(50);
        }
        return sent;
    }

    /** The stand-in's answer to the connector's REQUEST, as answers/REQUEST.json. */
    public void answer(String request, String json) throws IOException {
        Files.writeString(cloudData.resolve("answers").resolve(request + ".json"), json);
    }

    /** Sends a command to the connected connector as cli.js does; returns the replies. */
    public List<JsonObject> send(String name, int waitSeconds) throws Exception {
        String request = "{\"name\":\"" + name + "\",\"body\":{},\"wait\":" + waitSeconds + "}";
        String out = HTTP.send(HttpRequest.newBuilder(URI.create(cli("send"))).POST(HttpRequest.BodyPublishers.ofString(request)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        List<JsonObject> replies = new ArrayList<>();
        JsonParser.parseString(out).getAsJsonObject().getAsJsonArray("replies").forEach(reply -> replies.add(reply.getAsJsonObject()));
        return replies;
    }

    private String url(String path) {
        return "http://localhost:" + port + path;
    }

    private String cli(String command) {
        return "http://127.0.0.1:" + port + "/_cli/" + command;
    }

    @Override
    public void close() {
        processes.forEach(Process::destroy);
    }
}
