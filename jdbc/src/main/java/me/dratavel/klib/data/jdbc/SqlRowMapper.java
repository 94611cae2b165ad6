/*
 * Converts one SqlRow into a value, propagating SQLException.
 */
package me.dratavel.klib.data.jdbc;

import java.sql.SQLException;

@FunctionalInterface
public interface SqlRowMapper<T> {
    T map(SqlRow row) throws SQLException;
}
