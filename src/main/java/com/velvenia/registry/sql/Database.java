/*
 * The constructor creates the directory, opens the single connection and runs each statement of
 * the schema; any failure stops construction. The three executeQuery overloads are synchronized on
 * this instance, so callers take turns on the one connection. Each call prepares its own statement
 * and closes it before returning.
 */
package com.velvenia.registry.sql;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connector's SQLite database, connector.sqlite in the application directory. Its tables come
 * from the schema.sql resource when it opens. One connection, used by one caller at a time.
 */
@Singleton
public class Database {

    private static final Path FILE = Environment.APPLICATION_DIRECTORY.resolve("connector.sqlite");

    private final Connection connection;

    @Inject
    public Database() {
        try {
            // SQLite does not create missing directories, so the parent directory is created
            // first; nothing happens if it already exists.
            Files.createDirectories(FILE.toAbsolutePath().getParent());
            connection = DriverManager.getConnection("jdbc:sqlite:" + FILE);
            try (Statement statement = connection.createStatement()) {
                // The schema is split into single statements on semicolons, and blank pieces, such
                // as the text after the last semicolon, are skipped.
                for (String sql : readSchema().split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            }
        } catch (IOException | SQLException e) {
            // Wrapped as unchecked, so a database that cannot be opened makes the singleton's
            // injection fail.
            throw new IllegalStateException("Could not open database " + FILE, e);
        }
    }

    private static String readSchema() throws IOException {
        try (InputStream schema = Database.class.getResourceAsStream("/schema.sql")) {
            // getResourceAsStream returns null for a missing resource, which is turned into an
            // IOException here.
            if (schema == null) {
                throw new IOException("Missing resource schema.sql");
            }
            return new String(schema.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public synchronized <T> T executeQuery(Query<T> query) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(query.getSql())) {
            query.addParameters(statement);
            // The result set is closed once retrieve returns, so retrieve must read every row it
            // needs.
            try (ResultSet resultSet = statement.executeQuery()) {
                return query.retrieve(resultSet);
            }
        }
    }

    /**
     * Returns the number of rows changed.
     */
    public synchronized int executeQuery(Manipulation manipulation) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(manipulation.getSql())) {
            manipulation.addParameters(statement);
            // For example, an INSERT OR IGNORE of a key that already exists changes no rows and
            // returns 0.
            return statement.executeUpdate();
        }
    }

    /**
     * For fixed SQL without values only.
     */
    public synchronized void executeQuery(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Runs fixed SQL as given, without binding any parameters.
            statement.executeUpdate(sql);
        }
    }
}
