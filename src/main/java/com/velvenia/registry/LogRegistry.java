/*
 * Stores log entries as JSON text in a database table and hands them out in batches. getNextBatch
 * marks rows with next_batch=1 and returns every marked row. clearMarkedLogs then deletes the
 * marked rows, so a batch should be cleared only after it has been handled.
 */
package com.velvenia.registry;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.logging.LogEntry;
import com.velvenia.registry.sql.Database;
import com.velvenia.registry.sql.InsertManipulation;
import com.velvenia.registry.sql.Manipulation;
import com.velvenia.registry.sql.Query;
import com.velvenia.utils.json.JsonUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@Singleton
public class LogRegistry {
    private final Database database;
    /**
     * Set by the constructor so that getInstance can reach the registry from code outside
     * injection; null until then.
     */
    private static LogRegistry INSTANCE = null;
    private final static String TABLE_NAME = "log_entries_v2";

    @Inject
    public LogRegistry(Database database) {
        // A second construction throws, so the static instance stays the only one.
        if (INSTANCE != null) {
            throw new IllegalStateException("LogRegistry constructed twice.");
        }
        this.database = database;
        INSTANCE = this;
    }

    private static Manipulation getInsertLogEntryManipulation(LogEntry logEntry) {
        return new InsertManipulation(
                TABLE_NAME,
                Map.of("json", InsertManipulation.Value.of(logEntry.toJson().toString()))
        );
    }

    public static @Nullable LogRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * SQL failures are rethrown unchecked to the caller.
     */
    public void addLogEntry(LogEntry logEntry) {
        try {
            database.executeQuery(getInsertLogEntryManipulation(logEntry));
        } catch (SQLException e) {
            //Logging failed.
            throw new RuntimeException(e);
        }
    }

    public void clearMarkedLogs() {
        try {
            database.executeQuery("DELETE FROM " + TABLE_NAME + " WHERE next_batch=1;");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<JsonObject> getNextBatch() {
        try {
            // Marks up to 50 rows, in whatever order the database returns them. The read that
            // follows returns all marked rows, so rows left marked by an earlier uncleared batch
            // come back again and the result can exceed 50.
            database.executeQuery("UPDATE " + TABLE_NAME + " SET next_batch=1 WHERE id IN (SELECT id FROM " + TABLE_NAME + " LIMIT 50)");
            return database.executeQuery(new GetLogsQuery());
        } catch (SQLException e) {
            // On SQL error an empty list is returned. If the UPDATE succeeded, those rows stay
            // marked and reappear in the next batch.
            return List.of();
        }
    }

    private static class GetLogsQuery implements Query<List<JsonObject>> {
        @Override
        public String getSql() {
            return "SELECT * FROM " + TABLE_NAME + " WHERE next_batch=1;";
        }

        @Override
        public void addParameters(PreparedStatement statement) {
            // no parameters
        }

        @Override
        public List<JsonObject> retrieve(ResultSet resultSet) throws SQLException {
            List<JsonObject> lines = new ArrayList<>();
            while(resultSet.next()) {
                lines.add(JsonUtils.fromJsonString(resultSet.getString("json")));
            }
            return lines;
        }
    }
}
