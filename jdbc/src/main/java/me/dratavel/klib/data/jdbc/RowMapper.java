/*
 * Converts the current row of a JDBC ResultSet into one value, propagating SQLException.
 */
package me.dratavel.klib.data.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface RowMapper<T> {
    T map(ResultSet resultSet) throws SQLException;
}
