package com.velvenia.registry;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.registry.sql.Database;
import com.velvenia.registry.sql.Manipulation;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Idempotency keys of accepted SUBMIT.DOCUMENTS requests, kept in the database across restarts.
 */
@Singleton
public class SubmittedJobsRegistry {

    private final Database database;

    @Inject
    public SubmittedJobsRegistry(Database database) {
        this.database = database;
    }

    /**
     * Records the key; false when it was recorded before. A database failure is logged and counts
     * as a new key, so a request is never dropped for it.
     */
    public boolean addSubmissionEntry(String idempotencyKey) {
        try {
            return database.executeQuery(new Manipulation() {
                @Override
                public String getSql() {
                    return "INSERT OR IGNORE INTO submitted_jobs (idempotency_key) VALUES (?)";
                }

                @Override
                public void addParameters(PreparedStatement statement) throws SQLException {
                    statement.setString(1, idempotencyKey);
                }
            }) == 1;
        } catch (SQLException e) {
            Log.error(e, "sql_error", JsonKeyValuePair.kv("operation", "AddSubmissionEntry"));
            return true;
        }
    }
}
