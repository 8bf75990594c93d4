package com.velvenia.logging;

import com.velvenia.registry.LogRegistry;

/**
 * Keeps log entries in the database for the remote log; entries logged before the LogRegistry
 * exists are not kept.
 */
final class DatabaseLogger {

    private DatabaseLogger() {}

    static void writeEntry(LogEntry entry) {
        LogRegistry registry = LogRegistry.getInstance();
        if (registry != null) {
            registry.addLogEntry(entry);
        }
    }
}
