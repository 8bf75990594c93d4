package com.velvenia.registry.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A SELECT whose values are bound as parameters and whose rows become a T.
 */
public interface Query<T> {

    String getSql();

    void addParameters(PreparedStatement statement) throws SQLException;

    T retrieve(ResultSet resultSet) throws SQLException;
}
