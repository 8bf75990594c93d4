/*
 * Gathers the process-wide settings the connector runs with, computing them once when the class
 * loads: a build version read from a classpath resource, OS and JVM details, service URIs, local
 * host name and address, and identifiers persisted by the platform-specific OsEnvironment. Each
 * URI takes an environment-variable override when present, otherwise it is built from a base
 * domain that depends on a stored environment name. Only the machine id can change after loading;
 * everything else is fixed for the life of the process, and logInfo writes a snapshot of these
 * values to the log.
 */
package com.velvenia.environment;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.velvenia.logging.Log;
import com.velvenia.utils.ReflectionUtils;
import com.velvenia.utils.json.JsonKeyValuePair;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

public class Environment {

    /**
     * Computed first; a missing or unreadable resource makes class loading fail, since getVersion
     * rethrows unchecked.
     */
    public static final String VERSION = getVersion();

    public static final String PROFILE_NAME = "velvenia-cloud-connector";

    public static final String OS_NAME = System.getProperty("os.name");

    public static final String OS_VERSION = System.getProperty("os.version");

    public static final String JVM_ARCH = Platform.ARCH;

    /**
     * Must stay declared before WEBSOCKET_URI and the other URIs, because their initializers call
     * getBaseUri, which reads env; static fields initialize in textual order, so moving it below
     * them would leave it null at that point.
     */
    private static final OsEnvironment env = OsEnvironmentState.PROVIDER;

    public static final URI WEBSOCKET_URI = getWebsocketUri();

    public static final URI AUTH_URI = getAuthUri();

    public static final URI FILES_URI = getFilesUri();

    public static final URI PREVIEW_URI = getPreviewUri();

    public static final URI PREPROCESS_URI = getPreprocessUri();

    /**
     * Base of the Microsoft sign-in endpoints (device code and token).
     */
    public static final URI MICROSOFT_LOGIN_URI = getEnvUri("MICROSOFT_LOGIN_URL")
            .orElse(toUri("https://login.microsoftonline.com/organizations"));

    public static final Path APPLICATION_DIRECTORY = env.getApplicationDirectory();

    public static final String GHOSTSCRIPT_EXECUTABLE = env.getGhostScriptExecutablePath();

    public static final String OS_ARCH = getCanonicalArch(env.getOsArch());

    public static final JsonObject OS_EXTRA_INFO = env.getExtraOsInfo();

    public static final String SERVER_NAME;
    public static final String SERVER_ADDRESS;

    static {
        String serverName = null;
        try {
            InetAddress adr = Inet4Address.getLocalHost();
            serverName = adr.getHostName();
        } catch (UnknownHostException ignored) {}

        SERVER_NAME = serverName;

        String serverAddress = null;
        try {
            // Keeps IPv4 addresses of interfaces that are up and not loopback; findAny means that
            // with several candidates no particular one is guaranteed, and an interface whose
            // state can't be read is skipped.
            serverAddress = NetworkInterface.networkInterfaces()
                    .filter(iface -> {
                        try {
                            return !iface.isLoopback() && iface.isUp();
                        } catch (SocketException e) {
                            return false;
                        }
                    })
                    .flatMap(NetworkInterface::inetAddresses)
                    .flatMap(addr -> addr instanceof Inet4Address v4 ? Stream.of(v4.getHostAddress()) : Stream.empty())
                    .findAny().orElse(null);
        } catch (SocketException ignored) {}

        SERVER_ADDRESS = serverAddress;
    }

    public static final Optional<String> CONNECTOR_ID = env.getStoredValue(StoredValue.CONNECTOR_ID);
    public static final Optional<String> API_KEY = env.getStoredValue(StoredValue.API_KEY);
    public static final Optional<String> API_KEY_ID = env.getStoredValue(StoredValue.API_KEY_ID);
    /**
     * Not final, unlike the other stored values, so that updateMachineId can replace the cached
     * copy once.
     */
    private static Optional<String> MACHINE_ID = env.getStoredValue(StoredValue.MACHINE_ID);

    private Environment() {
        // prevent instantiation
    }

    public static String getApplicationId() {
        return env.getApplicationId();
    }

    public static Optional<String> getMachineId() {
        return MACHINE_ID;
    }

    /**
     * Allowed only while no machine id is known: it persists the value through env first and then
     * caches it, and a second call throws IllegalStateException.
     */
    public static void updateMachineId(String machineId) {
        MACHINE_ID.ifPresentOrElse(
                currentMachineId -> { throw new IllegalStateException("Tried to set new machineId with one already present."); },
                () -> {
                    env.updateMachineId(machineId);
                    MACHINE_ID = Optional.of(machineId);
                }
        );
    }

    /**
     * Writes to the underlying store only; CONNECTOR_ID, API_KEY_ID and API_KEY keep the values
     * read at class load, and MACHINE_ID is not updated here.
     */
    public static void updateValuesForMigration(String machineId, String connectorId, String apiKeyId, String apiKey) {
        env.updateValuesForMigration(machineId, connectorId, apiKeyId, apiKey);
    }

    public static void removeApplicationId() {
        env.removeApplicationId();
    }

    public static void restartConnector(int exitCode) {
        env.restartConnector(exitCode);
    }

    public static void logInfo() {
        logConnectorInfo();
        logSystemInfo();
        logMaxBandSize();
    }

    private static void logConnectorInfo() {
        Log.info("connector_info",
            JsonKeyValuePair.kv("version", VERSION),
            JsonKeyValuePair.kv("id", CONNECTOR_ID.orElseGet(Environment::getApplicationId))
        );
    }

    private static void logSystemInfo() {
        Log.info("system_info",
                JsonKeyValuePair.kv(
                        "os",
                        JsonKeyValuePair.kv("arch", OS_ARCH),
                        JsonKeyValuePair.kv("name", OS_NAME),
                        JsonKeyValuePair.kv("version", OS_VERSION),
                        JsonKeyValuePair.kv("extra", OS_EXTRA_INFO)
            ),
            JsonKeyValuePair.kv("jvmArch", JVM_ARCH)
        );
    }

    private static void logMaxBandSize() {
        // Reads a JDK-internal static field by reflection; when it can't be read the entry is
        // still logged, with a JSON null value.
        ReflectionUtils.readStaticInt("sun.print.RasterPrinterJob", "MAX_BAND_SIZE")
            .ifPresentOrElse(
                maxBandSize -> Log.info("max_band_size", JsonKeyValuePair.kv("maxBandSize", maxBandSize)),
                () -> Log.info("max_band_size", JsonKeyValuePair.kv("maxBandSize", JsonNull.INSTANCE))
            );
    }

    /**
     * Wraps the checked URISyntaxException so it can be used in field initializers; during class
     * loading a malformed value surfaces as an initialization error.
     */
    private static URI toUri(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An unset variable yields an empty Optional, so callers fall back to their default; a set but
     * malformed value throws instead of falling back.
     */
    private static Optional<URI> getEnvUri(String key) {
        return Optional.ofNullable(System.getenv(key))
                .map(Environment::toUri);
    }

    private static URI getWebsocketUri() {
        return getEnvUri("WEBSOCKET_URL")
                .orElse(toUri("https://connector-ws." + getBaseUri()));
    }

    /**
     * Unlike the other URIs, auth has no environment override.
     */
    private static URI getAuthUri() {
        return toUri("https://rest." + getBaseUri() + "/auth/v2/oauth/token");
    }

    private static URI getFilesUri() {
        return getEnvUri("FILES_URL")
                .orElse(toUri("https://files." + getBaseUri()));
    }

    private static URI getPreviewUri() {
        return getEnvUri("PREVIEW_URL")
                .orElse(toUri("https://previews." + getBaseUri() + "/previews"));
    }

    private static URI getPreprocessUri() {
        return getEnvUri("PREPROCESS_URL")
                .orElse(toUri("https://preprocessing." + getBaseUri() + "/preprocess"));
    }

    private static String getBaseUri() {
        // Reads the store on each call, so each URI getter repeats the lookup.
        final Optional<String> environment = env.getStoredValue(StoredValue.VELVENIA_ENVIRONMENT);
        // A stored environment "dev" gives "dev.velvenia.com"; with no stored value the result is
        // "velvenia.com".
        final String prefix = environment.map(env -> env + ".").orElse("");
        return prefix + "velvenia.com";
    }

    private static String getVersion() {
        try {
            return loadResource("version").trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String loadResource(String name) throws IOException {
        // The resource is resolved through the system class loader and decoded with the platform
        // default charset.
        return IOUtils.resourceToString(name, Charset.defaultCharset(), ClassLoader.getSystemClassLoader());
    }

    /**
     * Lower-cases and trims, then folds common aliases; for example " AMD64" becomes "amd64" and
     * then "x86-64", "i686" becomes "x86", and an unlisted value such as "aarch64" is returned
     * lower-cased as is.
     */
    private static String getCanonicalArch(String arch) {
        arch = arch.toLowerCase().trim();
        switch (arch) {
            case "i386", "i686" -> {
                arch = "x86";
            }
            case "x86_64", "amd64" -> {
                arch = "x86-64";
            }
            default -> {}
        };

        return arch;
    }


}
