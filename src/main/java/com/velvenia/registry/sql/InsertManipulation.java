package com.velvenia.registry.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * INSERT of one row: the map's keys are column names, its values are bound as parameters.
 */
public class InsertManipulation implements Manipulation {

    /**
     * A value bound to its parameter position.
     */
    @FunctionalInterface
    public interface Value {
        void bind(PreparedStatement statement, int index) throws SQLException;

        static Value of(String value) {
            return (statement, index) -> statement.setString(index, value);
        }

        static Value of(boolean value) {
            return (statement, index) -> statement.setBoolean(index, value);
        }
    }

    private final String table;
    /**
     * Fixed order, so the SQL's columns and the bound parameters line up.
     */
    protected final List<Map.Entry<String, Value>> columns;

    public InsertManipulation(String table, Map<String, Value> values) {
        this.table = table;
        this.columns = new ArrayList<>(values.entrySet());
    }

    @Override
    public String getSql() {
        return String.format("INSERT INTO %s (%s) VALUES (%s)", table,
                columns.stream().map(Map.Entry::getKey).collect(Collectors.joining(", ")),
                columns.stream().map(column -> "?").collect(Collectors.joining(", ")));
    }

    @Override
    public void addParameters(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).getValue().bind(statement, i + 1);
        }
    }
}
