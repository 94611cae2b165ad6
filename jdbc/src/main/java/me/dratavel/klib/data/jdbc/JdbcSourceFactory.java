/*
 * Functional factory that opens a JdbcSource, letting any exception propagate to the caller.
 */
package me.dratavel.klib.data.jdbc;

@FunctionalInterface
public interface JdbcSourceFactory {
    JdbcSource open() throws Exception;
}
