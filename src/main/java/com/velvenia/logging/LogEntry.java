package com.velvenia.logging;

import com.google.gson.JsonObject;

import java.time.Instant;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jspecify.annotations.Nullable;
import org.tinylog.Level;

/**
 * One log line as kept in the database and sent to the remote log, stamped when created.
 */
public final class LogEntry {
    private final Instant timestamp = Instant.now();
    private final Level level;
    private final String name;
    private final @Nullable JsonObject data;
    private final @Nullable Throwable exception;

    public LogEntry(Level level, String name, @Nullable JsonObject data, @Nullable Throwable exception) {
        this.level = level;
        this.name = name;
        this.data = data;
        this.exception = exception;
    }

    /**
     * {"timestamp": ISO-8601, "level": "INFO", "name": ..., "data": {...}, "exception": stack trace};
     * data and exception only when present.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", timestamp.toString());
        json.addProperty("level", level.name());
        json.addProperty("name", name);
        if (data != null) {
            json.add("data", data);
        }
        if (exception != null) {
            json.addProperty("exception", ExceptionUtils.getStackTrace(exception));
        }
        return json;
    }
}
