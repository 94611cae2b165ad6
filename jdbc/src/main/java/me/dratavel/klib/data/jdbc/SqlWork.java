/*
 * Work run against a SqlClient that returns a result and may throw any exception.
 */
package me.dratavel.klib.data.jdbc;

@FunctionalInterface
public interface SqlWork<T> {
    T execute(SqlClient client) throws Exception;
}
