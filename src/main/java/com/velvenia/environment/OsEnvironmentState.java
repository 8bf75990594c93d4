package com.velvenia.environment;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.Properties;

/**
 * The environment of this build: settings come from environment variables, stored values from a
 * properties file. APPLICATION_DIRECTORY names the application directory (default
 * ~/.velvenia-cloud-connector), SETTINGS_FILE the properties file (default settings.properties in
 * the application directory), GHOSTSCRIPT_EXECUTABLE the Ghostscript command (default "gs").
 */
public final class OsEnvironmentState implements OsEnvironment {

    public static final OsEnvironment PROVIDER = new OsEnvironmentState();

    private final Path applicationDirectory = Path.of(getenv("APPLICATION_DIRECTORY")
            .orElse(System.getProperty("user.home") + "/." + Environment.PROFILE_NAME));
    private final Path settingsFile = getenv("SETTINGS_FILE").map(Path::of)
            .orElse(applicationDirectory.resolve("settings.properties"));
    private final Properties stored = new Properties();

    private OsEnvironmentState() {
        if (Files.exists(settingsFile)) {
            try (Reader reader = Files.newBufferedReader(settingsFile)) {
                stored.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static Optional<String> getenv(String name) {
        return Optional.ofNullable(System.getenv(name)).filter(value -> !value.isBlank());
    }

    @Override
    public Path getApplicationDirectory() {
        return applicationDirectory;
    }

    @Override
    public String getGhostScriptExecutablePath() {
        return getenv("GHOSTSCRIPT_EXECUTABLE").orElse("gs");
    }

    @Override
    public String getOsArch() {
        return System.getProperty("os.arch");
    }

    /**
     * The distribution's name from /etc/os-release; empty where that file is missing.
     */
    @Override
    public JsonObject getExtraOsInfo() {
        JsonObject info = new JsonObject();
        try (Reader reader = Files.newBufferedReader(Path.of("/etc/os-release"))) {
            Properties release = new Properties();
            release.load(reader);
            Optional.ofNullable(release.getProperty("PRETTY_NAME"))
                    .ifPresent(name -> info.addProperty("prettyName", name.replace("\"", "")));
        } catch (IOException ignored) {
            // no release information on this system
        }
        return info;
    }

    @Override
    public synchronized Optional<String> getStoredValue(StoredValue value) {
        return Optional.ofNullable(stored.getProperty(value.key)).filter(v -> !v.isBlank());
    }

    /**
     * Null when no old application id is stored.
     */
    @Override
    public String getApplicationId() {
        return getStoredValue(StoredValue.APPLICATION_ID).orElse(null);
    }

    @Override
    public synchronized void updateMachineId(String machineId) {
        stored.setProperty(StoredValue.MACHINE_ID.key, machineId);
        save();
    }

    @Override
    public synchronized void updateValuesForMigration(String machineId, String connectorId, String apiKeyId, String apiKey) {
        stored.setProperty(StoredValue.MACHINE_ID.key, machineId);
        stored.setProperty(StoredValue.CONNECTOR_ID.key, connectorId);
        stored.setProperty(StoredValue.API_KEY_ID.key, apiKeyId);
        stored.setProperty(StoredValue.API_KEY.key, apiKey);
        save();
    }

    @Override
    public synchronized void removeApplicationId() {
        if (stored.remove(StoredValue.APPLICATION_ID.key) != null) {
            save();
        }
    }

    /**
     * Ends the JVM with the code; whatever started the connector starts it again.
     */
    @Override
    public void restartConnector(int exitCode) {
        System.exit(exitCode);
    }

    /**
     * Writes a temporary file beside the settings file and moves it over, so a failed write
     * leaves the old file whole.
     */
    private void save() {
        try {
            Path directory = settingsFile.toAbsolutePath().getParent();
            Files.createDirectories(directory);
            Path temp = Files.createTempFile(directory, "settings", ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp)) {
                stored.store(writer, null);
            }
            Files.move(temp, settingsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
