package com.velvenia.registry.sql;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * INSERT of one row keyed by a unique column; when a row with that key exists, its other given
 * columns are overwritten instead.
 */
public class UpsertManipulation extends InsertManipulation {

    private final String keyColumn;

    public UpsertManipulation(String table, String keyColumn, Value key, Map<String, Value> values) {
        super(table, withKey(keyColumn, key, values));
        this.keyColumn = keyColumn;
    }

    private static Map<String, Value> withKey(String keyColumn, Value key, Map<String, Value> values) {
        Map<String, Value> all = new LinkedHashMap<>();
        all.put(keyColumn, key);
        all.putAll(values);
        return all;
    }

    @Override
    public String getSql() {
        return super.getSql() + String.format(" ON CONFLICT(%s) DO UPDATE SET %s", keyColumn,
                columns.stream().skip(1)
                        .map(column -> column.getKey() + " = excluded." + column.getKey())
                        .collect(Collectors.joining(", ")));
    }
}
