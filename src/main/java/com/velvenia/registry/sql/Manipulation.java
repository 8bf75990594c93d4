package com.velvenia.registry.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A statement that changes rows, its values bound as parameters.
 */
public interface Manipulation {

    String getSql();

    void addParameters(PreparedStatement statement) throws SQLException;
}
