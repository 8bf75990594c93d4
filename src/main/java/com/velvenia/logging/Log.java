/*
 * Static logging facade that sends each structured entry both to tinylog and to DatabaseLogger.
 * The error, warn and info methods each have four overloads: with or without a Throwable, and with
 * data as a JsonObject or as key-value pairs. Every overload ends in the private log method. That
 * method builds a LogEntry, picks the tinylog call for the level, writes the console message, and
 * then hands the same entry to the database writer. debug is separate: it formats printf-style
 * text and goes only to tinylog, never to the database.
 */
package com.velvenia.logging;

import com.google.gson.JsonObject;
import com.velvenia.utils.json.JsonKeyValuePair;

import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.NonNull;
import org.tinylog.Level;
import org.tinylog.Logger;

public class Log {

    /**
     * Maps each of the five handled levels to the matching tinylog method reference. Any other
     * Level constant throws IllegalStateException before anything is logged.
     */
    private static TinylogLogFunction getTinylogLogFunction(Level level) {
        return switch (level) {
            case TRACE -> Logger::trace;
            case DEBUG -> Logger::debug;
            case INFO -> Logger::info;
            case WARN -> Logger::warn;
            case ERROR -> Logger::error;
            default -> throw new IllegalStateException("Unknown level: " + level);
        };
    }

    /**
     * The tinylog call runs before the database write. An exception thrown by tinylog therefore
     * skips DatabaseLogger.writeEntry for that entry.
     */
    private static void log(Level level, Throwable exception, String name, JsonObject data) {
        LogEntry entry = new LogEntry(level, name, data, exception);
        TinylogLogFunction logFunction = getTinylogLogFunction(level);

        String tinylogMessage;
        if (data == null) {
            tinylogMessage = name;
        } else {
            // Appends the JsonObject's JSON text to the name, so name "x" with data {"a":1} gives
            // the message x: {"a":1}.
            tinylogMessage = String.format("%s: %s", name, data);
        }

        // The text is passed as the argument of a single "{}" placeholder. Braces inside the name
        // or the data are therefore printed as they are, not read as tinylog placeholders. A null
        // exception logs the message alone.
        logFunction.log(exception, "{}", tinylogMessage);

        DatabaseLogger.writeEntry(entry);
    }

    public static void error(Throwable throwable, String name, JsonObject data) {
        log(Level.ERROR, throwable, name, data);
    }

    public static void error(Throwable throwable, String name, JsonKeyValuePair... keyValuePairs) {
        error(throwable, name, JsonKeyValuePair.toJsonObject(keyValuePairs));
    }

    public static void error(String name, JsonObject data) {
        error(null, name, data);
    }

    public static void error(String name, JsonKeyValuePair... keyValuePairs) {
        error(null, name, keyValuePairs);
    }

    public static void warn(Throwable throwable, String name, JsonObject data) {
        log(Level.WARN, throwable, name, data);
    }

    public static void warn(Throwable throwable, String name, JsonKeyValuePair... keyValuePairs) {
        warn(throwable, name, JsonKeyValuePair.toJsonObject(keyValuePairs));
    }

    public static void warn(String name, JsonObject data) {
        warn(null, name, data);
    }

    public static void warn(String name, JsonKeyValuePair... keyValuePairs) {
        warn(null, name, keyValuePairs);
    }

    public static void info(Throwable throwable, String name, JsonObject data) {
        log(Level.INFO, throwable, name, data);
    }

    public static void info(Throwable throwable, String name, JsonKeyValuePair... keyValuePairs) {
        info(throwable, name, JsonKeyValuePair.toJsonObject(keyValuePairs));
    }

    public static void info(String name, JsonObject data) {
        info(null, name, data);
    }

    public static void info(String name, JsonKeyValuePair... keyValuePairs) {
        info(null, name, keyValuePairs);
    }

    /**
     * Formatting happens here with String.format, so a bad format or argument list throws before
     * tinylog is called.
     */
    public static void debug(@PrintFormat @NonNull String format, Object... args) {
        Logger.debug("{}", String.format(format, args));
    }

    /**
     * Has the same (Throwable, String, Object...) shape as tinylog's static Logger methods, so
     * getTinylogLogFunction can return them as method references.
     */
    @FunctionalInterface
    private interface TinylogLogFunction {
        void log(Throwable throwable, String value, Object... arguments);
    }
}
