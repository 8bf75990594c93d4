package com.velvenia;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;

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
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * One connector per test JVM, started as Main starts it, against the cloud stand-in (stubs/cloud)
 * and ippeveprinter. The settings and both ports are surefire's environment variables (pom.xml);
 * the stand-in's data is a fresh copy of stubs/cloud/data.
 */
public final class RunningConnector {
    public static final Path CLOUD_DATA = Path.of("target/test-cloud-data");
    public static final Path SPOOL = Path.of("target/test-ipp-spool");
    public static final Path MICROSOFT_DATA = Path.of("target/test-microsoft-login");
    /** The EnvisionWare JQE stand-in's data: printer-families.json, and jobs.jsonl and jobs/ it keeps. */
    public static final Path JQE_DATA = Path.of("target/test-jqe-data");
    public static final String CLOUD_PORT = String.valueOf(URI.create(System.getenv("WEBSOCKET_URL")).getPort());
    public static final String IPP_PORT = System.getenv("TEST_IPP_PORT");
    /** The port of the sample "stopped printer" (8639 in the start command's data): nothing answers there. */
    public static final String STOPPED_PRINTER_PORT = String.valueOf(Integer.parseInt(IPP_PORT) + 8);
    /** The scanner stand-ins' data: scanner.json (read at each request, so a test may edit it) and record.jsonl. */
    public static final Path ESCL_DATA = Path.of("target/test-escl-data");
    public static final Path KYOCERA_DATA = Path.of("target/test-kyocera-data");
    public static final String ESCL_PORT = System.getenv("TEST_ESCL_PORT");
    public static final String KYOCERA_PORT = System.getenv("TEST_KYOCERA_PORT");
    private static final String CLOUD_URL = "http://127.0.0.1:" + CLOUD_PORT;
    // HTTP/1.1: the stand-in's socket.io server takes over requests that ask for an upgrade.
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static RunningConnector instance;

    public Injector injector;
    public PrintConnector connector;
    private final List<Process> processes = new ArrayList<>();

    private RunningConnector() throws Exception {
        reset(CLOUD_DATA);
        copy(Path.of("stubs/cloud/data"), CLOUD_DATA);
        // Leave out what a run of the start command recorded there.
        reset(CLOUD_DATA.resolve("record.jsonl"));
        reset(CLOUD_DATA.resolve("uploads"));
        Path devices = CLOUD_DATA.resolve("devices.json");
        Files.writeString(devices, Files.readString(devices).replace("localhost:8631", "localhost:" + IPP_PORT)
                .replace("localhost:8639", "localhost:" + STOPPED_PRINTER_PORT));
        // The scanners, and the Kyocera device's printer: the same ippeveprinter under another URI.
        Files.writeString(devices, Files.readString(devices).replace("127.0.0.1:8631", "127.0.0.1:" + IPP_PORT)
                .replace("localhost:8632", "localhost:" + ESCL_PORT).replace("localhost:8633", "localhost:" + KYOCERA_PORT));
        reset(SPOOL);
        Files.createDirectories(SPOOL);
        Path home = Path.of(System.getenv("APPLICATION_DIRECTORY"));
        reset(home);
        Files.createDirectories(home);
        Files.copy(Path.of("stubs/connector.properties"), Path.of(System.getenv("SETTINGS_FILE")));

        installCloudPackages();
        reset(JQE_DATA);
        copy(Path.of("stubs/envisionware-jqe/data"), JQE_DATA);
        reset(JQE_DATA.resolve("jobs.jsonl"));
        reset(JQE_DATA.resolve("jobs"));
        // Started before the cloud, whose answer the connector's start waits for, so the price sync finds it.
        start(Map.of("JQE_PORT", System.getenv("TEST_JQE_PORT"), "JQE_DATA_DIR", JQE_DATA.toString()),
                "node", "stubs/envisionware-jqe/server.js");
        start(Map.of("CLOUD_PORT", CLOUD_PORT, "CLOUD_DATA_DIR", CLOUD_DATA.toString()),
                "node", "stubs/cloud/server.js");
        for (Path data : List.of(ESCL_DATA, KYOCERA_DATA)) {
            reset(data);
            copy(Path.of("stubs", data == ESCL_DATA ? "escl-scanner" : "kyocera-scanner", "data"), data);
            reset(data.resolve("record.jsonl"));
        }
        start(Map.of("ESCL_PORT", ESCL_PORT, "ESCL_DATA_DIR", ESCL_DATA.toString()), "node", "stubs/escl-scanner/server.js");
        start(Map.of("KYOCERA_PORT", KYOCERA_PORT, "KYOCERA_DATA_DIR", KYOCERA_DATA.toString()), "node", "stubs/kyocera-scanner/server.js");
        // Polled every second; its access tokens outlive the connector's one-minute margin by 2 s.
        reset(MICROSOFT_DATA);
        start(Map.of("MICROSOFT_PORT", System.getenv("TEST_MICROSOFT_PORT"), "MICROSOFT_DATA_DIR", MICROSOFT_DATA.toString(),
                "MICROSOFT_INTERVAL", "1", "MICROSOFT_TOKEN_SECONDS", "62"), "node", "stubs/microsoft-login/server.js");
        start(Map.of(), "ippeveprinter", "-p", IPP_PORT, "-2", "-s", "10,10", "-k", "-r", "off", "-d", SPOOL.toString(),
                "-f", "application/pdf,application/postscript,image/jpeg", "Test Printer");
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        awaitHttp();

        injector = Guice.createInjector(new PrintConnector());
        connector = injector.getInstance(PrintConnector.class);
        connector.run();
    }

    public static synchronized RunningConnector get() throws Exception {
        if (instance == null) {
            instance = new RunningConnector();
        }
        return instance;
    }

    /** The cloud stand-in's npm packages, on a new clone. */
    static synchronized void installCloudPackages() throws IOException, InterruptedException {
        if (!Files.exists(Path.of("stubs/cloud/node_modules"))) {
            new ProcessBuilder("npm", "ci", "--prefix", "stubs/cloud").inheritIO().start().waitFor();
        }
    }

    /** Sends a command as cli.js does and returns the replies on its correlation id. */
    public List<JsonObject> send(String name, JsonObject body, int waitSeconds) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("name", name);
        request.add("body", body);
        request.addProperty("wait", waitSeconds);
        HttpResponse<String> response = HTTP.send(
                HttpRequest.newBuilder(URI.create(CLOUD_URL + "/_cli/send"))
                        .POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonObject out = JsonParser.parseString(response.body()).getAsJsonObject();
        List<JsonObject> replies = new ArrayList<>();
        out.getAsJsonArray("replies").forEach(reply -> replies.add(reply.getAsJsonObject()));
        return replies;
    }

    /** Events the connector sent to the stand-in so far, oldest first. */
    public static List<JsonObject> sent(String name) throws IOException {
        try (Stream<String> lines = Files.lines(CLOUD_DATA.resolve("record.jsonl"))) {
            return lines.map(line -> JsonParser.parseString(line).getAsJsonObject())
                    .filter(entry -> "from-connector".equals(entry.get("dir").getAsString()) && entry.has("event"))
                    .map(entry -> entry.getAsJsonObject("event"))
                    .filter(event -> name.equals(event.getAsJsonObject("meta").get("name").getAsString()))
                    .toList();
        }
    }

    /** Waits for an event from the connector whose body matches, and returns its body. */
    public static JsonObject awaitSent(String name, Predicate<JsonObject> body, Duration timeout) throws Exception {
        Instant end = Instant.now().plus(timeout);
        while (true) {
            Optional<JsonObject> found = sent(name).stream().map(event -> event.getAsJsonObject("body")).filter(body).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            if (Instant.now().isAfter(end)) {
                throw new AssertionError("no " + name + " within " + timeout);
            }
            Thread.sleep(200);
        }
    }

    public static JsonObject json(String text) {
        return new Gson().fromJson(text, JsonObject.class);
    }

    private void start(Map<String, String> env, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(Path.of("target", Path.of(command[0].equals("node") ? Path.of(command[1]).getParent().toString() : command[0])
                        .getFileName() + "-test.log").toFile());
        builder.environment().putAll(env);
        processes.add(builder.start());
    }

    private static void awaitHttp() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create(CLOUD_URL + "/_cli/status")).build(),
                        HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private void stop() {
        if (connector != null) {
            connector.stop();
        }
        processes.forEach(Process::destroy);
    }

    private static void reset(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(path -> path.toFile().delete());
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.toList()) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
