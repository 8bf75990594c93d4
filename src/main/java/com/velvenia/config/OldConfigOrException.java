package com.velvenia.config;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The old connector's JSON config (config.json in the application directory: devices with
 * deviceId and printerUri, and apiKey), or the exception met reading it. Read once when first
 * injected.
 */
@Singleton
public class OldConfigOrException {

    private static final Path CONFIG_FILE = Environment.APPLICATION_DIRECTORY.resolve("config.json");

    private final @Nullable OldConfig config;
    private final @Nullable Exception exception;

    @Inject
    public OldConfigOrException() {
        OldConfig read = null;
        Exception failure = null;
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
            read = new Gson().fromJson(reader, OldConfig.class);
            if (read == null) {
                failure = new IllegalStateException(CONFIG_FILE + " is empty.");
            }
        } catch (Exception e) {
            failure = e;
        }
        this.config = read;
        this.exception = failure;
    }

    /**
     * Throws IllegalStateException with the message, caused by the read failure, when there is no
     * config.
     */
    public OldConfig getOldConfigOrThrow(String message) {
        if (config == null) {
            throw new IllegalStateException(message, exception);
        }
        return config;
    }
}
