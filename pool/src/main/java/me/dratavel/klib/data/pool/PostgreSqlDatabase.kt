/*
 * Opens one pooled PostgreSQL Database at construction and sends reads and transactions through
 * it. Transactions set statement, lock and idle timeouts with SET LOCAL before the caller's work
 * runs. Migrations use fixed 60 s and 15 s limits and first take a transaction-scoped advisory
 * lock.
 */
package me.dratavel.klib.data.pool

import java.sql.Connection
import java.time.Duration
import java.util.concurrent.CompletionStage

import me.dratavel.klib.data.jdbc.Database
import me.dratavel.klib.data.jdbc.DatabaseConfig
import me.dratavel.klib.data.jdbc.Databases
import me.dratavel.klib.data.jdbc.JdbcDataSources
import me.dratavel.klib.data.jdbc.SqlTransactionOptions
import me.dratavel.klib.data.jdbc.SqlWork
import me.dratavel.klib.data.jdbc.execute
import me.dratavel.klib.data.jdbc.query
import me.dratavel.klib.scope.Scope
import me.dratavel.klib.scope.observeOperation

/** PostgreSQL operations with bounded work and per-transaction time limits. */
public class PostgreSqlDatabase(
    scope: Scope,
    private val options: PostgreSqlDatabaseOptions,
    loader: ClassLoader,
) {
    /**
     * Pool size matches the worker count. The config statement limit is at least 60 s, so it never
     * undercuts migrations: 15 s becomes 60 s, 90 s stays, and zero becomes Int.MAX_VALUE seconds.
     */
    private val opened: CompletionStage<Database> = Databases.open(
        scope,
        DatabaseConfig.builder(
            JdbcPools.dbcp(
                JdbcDataSources.driver("org.postgresql.Driver", loader, options.url, options.properties()),
                JdbcPoolOptions(options.workers, options.connectionTimeout, Duration.ofSeconds(5)),
            ),
        ).workers(options.workers).queueCapacity(options.queueCapacity)
            .statementTimeout(if (options.statementTimeout.isZero) Duration.ofSeconds(Int.MAX_VALUE.toLong()) else maxOf(options.statementTimeout, Duration.ofSeconds(60))).closeTimeout(options.closeTimeout).build(),
    )

    /** Runs a bounded read query. */
    public suspend fun <T> read(work: SqlWork<T>): T = opened.observeOperation().readAsync(work).observeOperation()

    /** Runs a read-committed bounded transaction. */
    public suspend fun <T> transaction(work: SqlWork<T>): T = transaction(false, work)

    /** Serializes migrations across instances with an advisory lock and applies migration time limits. */
    public suspend fun <T> migrate(lockKey: String, work: SqlWork<T>): T = transaction(true) { sql ->
        sql.query("SELECT pg_advisory_xact_lock(hashtext(?))", lockKey) { true }
        // This runs only once pg_advisory_xact_lock returns, so one caller per key runs at a time
        // across instances, and the lock ends with the transaction.
        work.execute(sql)
    }

    /**
     * Reads bypass this path and get none of these limits.
     */
    private suspend fun <T> transaction(migration: Boolean, work: SqlWork<T>): T = opened.observeOperation().transactionAsync(WRITE) { sql ->
        sql.execute("SET LOCAL statement_timeout = ${if (migration) 60_000L else options.statementTimeout.toMillis()}")
        // SET LOCAL values end with the transaction, so pooled connections keep their session
        // defaults. The settings come before the work so that they bound it.
        sql.execute("SET LOCAL lock_timeout = ${if (migration) 15_000L else options.lockTimeout.toMillis()}")
        sql.execute("SET LOCAL idle_in_transaction_session_timeout = ${options.idleTransactionTimeout.toMillis()}")
        work.execute(sql)
    }.observeOperation()

    private companion object {
        val WRITE: SqlTransactionOptions = SqlTransactionOptions.defaults().withIsolation(Connection.TRANSACTION_READ_COMMITTED)
    }
}
