/*
 * Wraps one JDBC Connection for a single thread and runs updates and queries through statements
 * built by `prepare`. Every public method except finish first calls requireActive, which fails
 * after finish or on any thread other than the constructing one. Statements and result sets are
 * closed by `use` before each method returns, so query results are fully read into memory.
 */
package me.dratavel.klib.data.jdbc

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.util.Collections
import java.util.Objects
import java.util.Optional

/**
 * A timeout of zero or less leaves the driver's query timeout untouched.
 */
public class SqlClient @JvmOverloads public constructor(
    private val connection: Connection,
    private val statementTimeoutSeconds: Int = 0,
) {
    /**
     * Captured at construction, so the client works only on the thread that created it.
     */
    private val owner = Thread.currentThread()

    /**
     * Volatile so that a finish call from another thread is seen by the owner thread's next check.
     */
    @Volatile
    private var active = true

    public fun connection(): Connection {
        requireActive()
        return connection
    }

    public fun update(sql: String?, parameters: SqlParameters): Int {
        requireActive()
        return prepare(sql).use { statement ->
            parameters.bind(statement)
            statement.executeUpdate()
        }
    }

    /**
     * Maps every row; a null from the mapper throws NullPointerException("mapper result"), and no
     * rows gives an empty unmodifiable list.
     */
    public fun <T> query(sql: String?, parameters: SqlParameters, mapper: RowMapper<T>): List<T> {
        requireActive()
        return prepare(sql).use { statement ->
            parameters.bind(statement)
            statement.executeQuery().use { rows ->
                val result = ArrayList<T>()
                while (rows.next()) {
                    result += Objects.requireNonNull<T>(mapper.map(rows), "mapper result")
                }
                Collections.unmodifiableList(result)
            }
        }
    }

    /**
     * Reads at most two rows: none gives Optional.empty, one gives the mapped value, and a second
     * row throws SQLException after the first has been mapped.
     */
    public fun <T : Any> queryOne(sql: String?, parameters: SqlParameters, mapper: RowMapper<T>): Optional<T> {
        requireActive()
        return prepare(sql).use { statement ->
            parameters.bind(statement)
            statement.executeQuery().use { rows ->
                if (!rows.next()) return Optional.empty()
                val result = Objects.requireNonNull<T>(mapper.map(rows), "mapper result")
                if (rows.next()) throw SQLException("Expected at most one row")
                Optional.of(result)
            }
        }
    }

    public fun finish() {
        active = false
    }

    /**
     * If setting the timeout fails, the statement is closed and any close error is added as
     * suppressed, so the original failure is the one thrown.
     */
    private fun prepare(sql: String?): PreparedStatement {
        val statement = connection.prepareStatement(requireSql(sql))
        return try {
            if (statementTimeoutSeconds > 0) statement.queryTimeout = statementTimeoutSeconds
            statement
        } catch (failure: Throwable) {
            try {
                statement.close()
            } catch (cleanup: Throwable) {
                failure.addSuppressed(cleanup)
            }
            throw failure
        }
    }

    private fun requireActive() {
        if (!active || owner !== Thread.currentThread()) {
            throw IllegalStateException("SQL client is only valid on its callback thread")
        }
    }

    /**
     * Rejects null, empty and whitespace-only text, so "  " fails with IllegalArgumentException
     * before a statement is prepared; `require` also smart-casts sql to String.
     */
    private fun requireSql(sql: String?): String {
        require(!sql.isNullOrBlank()) { "sql must not be blank" }
        return sql
    }
}
