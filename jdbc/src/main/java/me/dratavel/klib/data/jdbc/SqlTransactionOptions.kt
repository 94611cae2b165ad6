package me.dratavel.klib.data.jdbc

import java.sql.Connection

/**
 * JDBC transaction isolation and read-only options.
 */
public class SqlTransactionOptions private constructor(
    /** JDBC isolation level. */
    private val isolation: Int?,
    /** Optional read-only transaction hint. */
    private val readOnly: Boolean?,
) {
    /**
     * Creates options with the supplied JDBC isolation level.
     *
     * The value must be one of:
     * [java.sql.Connection.TRANSACTION_READ_UNCOMMITTED],
     * [java.sql.Connection.TRANSACTION_READ_COMMITTED],
     * [java.sql.Connection.TRANSACTION_REPEATABLE_READ], or
     * [java.sql.Connection.TRANSACTION_SERIALIZABLE].
     */
    public fun withIsolation(value: Int): SqlTransactionOptions {
        // Anything else, including Connection.TRANSACTION_NONE, throws IllegalArgumentException,
        // so a stored isolation is always one of these four or null.
        require(
            value == Connection.TRANSACTION_READ_UNCOMMITTED ||
                value == Connection.TRANSACTION_READ_COMMITTED ||
                value == Connection.TRANSACTION_REPEATABLE_READ ||
                value == Connection.TRANSACTION_SERIALIZABLE,
        ) { "Unsupported JDBC transaction isolation: $value" }
        // Builds a new instance and keeps the current read-only hint, so chained calls keep both
        // settings and the receiver stays unchanged.
        return SqlTransactionOptions(value, readOnly)
    }

    /** Returns options with the supplied read-only transaction hint. */
    public fun withReadOnly(value: Boolean): SqlTransactionOptions =
        SqlTransactionOptions(isolation, value)

    /** Returns the JDBC isolation level, or null if unset. */
    public fun isolation(): Int? = isolation

    /** Returns the read-only transaction hint, or null if unset. */
    public fun readOnly(): Boolean? = readOnly

    public companion object {
        /**
         * The constructor is private, so this is the only starting point; null fields mean unset.
         */
        @JvmStatic
        public fun defaults(): SqlTransactionOptions = SqlTransactionOptions(null, null)
    }
}
