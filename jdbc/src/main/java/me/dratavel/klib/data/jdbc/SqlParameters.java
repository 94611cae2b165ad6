/*
 * Callback that sets values on a PreparedStatement, propagating any SQLException.
 */
package me.dratavel.klib.data.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

@FunctionalInterface
public interface SqlParameters {
    void bind(PreparedStatement statement) throws SQLException;

    /**
     * Returns a binder that sets nothing, for statements that have no placeholders.
     */
    static SqlParameters none() {
        return statement -> {
        };
    }
}
