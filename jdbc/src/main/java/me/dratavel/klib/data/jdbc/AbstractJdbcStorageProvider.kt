/*
 * Opens storage sessions over a JDBC DataSource and creates its two tables in the first work of
 * each session. Each session owns a single-worker JdbcExecutor with a bounded queue, and all of
 * its plain calls and transactions run there one at a time. Both kinds of work go through Context,
 * which turns each operation into SQL. Context uses the dialect's binary column type and upsert
 * clause.
 */
package me.dratavel.klib.data.jdbc

import java.util.Optional
import java.util.concurrent.CompletionStage
import java.util.function.Function
import javax.sql.DataSource
import me.dratavel.klib.KLogger
import me.dratavel.klib.data.StorageProvider
import me.dratavel.klib.data.StorageSession
import me.dratavel.klib.data.TransactionContext

/**
 * Key-value storage in two tables it creates itself: klib_kv for namespaced byte values and
 * klib_schema for named schema versions. Each session runs its work, one call at a time, on its own
 * JdbcExecutor.
 */
abstract class AbstractJdbcStorageProvider(
    private val dataSource: DataSource,
    private val dialect: SqlDialect,
    private val logger: KLogger?,
) : StorageProvider {
    /**
     * Builds the source from a URL whose driver DriverManager must already know.
     */
    constructor(jdbcUrl: String, user: String?, password: String?, dialect: SqlDialect, logger: KLogger?) :
        this(JdbcDataSources.url(jdbcUrl, user, password), dialect, logger)

    override fun open(): CompletionStage<StorageSession> {
        // One worker thread and a queue of QUEUE_CAPACITY works, for this session only.
        val executor = JdbcExecutor(dataSource, 1, QUEUE_CAPACITY)
        return executor.work<StorageSession> { client ->
            client.execute(
                "CREATE TABLE IF NOT EXISTS klib_kv (namespace VARCHAR(191) NOT NULL, entry_key VARCHAR(191) NOT NULL, " +
                    "entry_value ${dialect.binaryType} NOT NULL, PRIMARY KEY (namespace, entry_key))",
            )
            client.execute("CREATE TABLE IF NOT EXISTS klib_schema (name VARCHAR(191) NOT NULL PRIMARY KEY, version INT NOT NULL)")
            // The session is handed out only after both tables exist.
            Session(executor)
        }.whenComplete { _, failure ->
            if (failure == null) {
                logger?.info("$dialect storage session opened")
            } else {
                // A failed setup closes the executor, so its worker does not outlive the failed
                // open.
                executor.closeAsync()
                logger?.warn("$dialect storage session could not be opened: $failure")
            }
        }
    }

    private inner class Session(private val executor: JdbcExecutor) : StorageSession {
        override fun get(namespace: String, key: String): CompletionStage<Optional<ByteArray>> =
            executor.work { Context(it).get(namespace, key) }

        override fun put(namespace: String, key: String, value: ByteArray): CompletionStage<Void?> =
            executor.work { Context(it).put(namespace, key, value); null }

        override fun delete(namespace: String, key: String): CompletionStage<Void?> =
            executor.work { Context(it).delete(namespace, key); null }

        override fun entries(namespace: String): CompletionStage<Map<String, ByteArray>> = executor.work { client ->
            client.query("SELECT entry_key, entry_value FROM klib_kv WHERE namespace = ? ORDER BY entry_key", namespace) { row ->
                row.string("entry_key") to row.bytes("entry_value")
            }.toMap()
        }

        override fun <T> transaction(work: Function<TransactionContext, T>): CompletionStage<T> =
            executor.transaction { work.apply(Context(it)) }

        override fun dispose() = executor.dispose()
    }

    private inner class Context(private val client: SqlClient) : TransactionContext {
        override fun get(namespace: String, key: String): Optional<ByteArray> = Optional.ofNullable(
            client.queryOne("SELECT entry_value FROM klib_kv WHERE namespace = ? AND entry_key = ?", namespace, key) {
                it.bytes("entry_value")
            },
        )

        override fun put(namespace: String, key: String, value: ByteArray) {
            // The dialect's upsert clause makes an insert on an existing namespace and key replace
            // its value instead of failing on the primary key.
            client.execute("INSERT INTO klib_kv (namespace, entry_key, entry_value) VALUES (?, ?, ?) ${dialect.upsert}", namespace, key, value)
        }

        override fun delete(namespace: String, key: String) {
            client.execute("DELETE FROM klib_kv WHERE namespace = ? AND entry_key = ?", namespace, key)
        }

        override fun schemaVersion(name: String): Int =
            client.queryOne("SELECT version FROM klib_schema WHERE name = ?", name) { it.intValue("version") } ?: 0

        /**
         * Succeeds only when the stored version equals expected. With no row and expected 0, the
         * UPDATE changes 0 rows and the version reads 0, so the row is inserted with newVersion.
         * With a row at 2 and expected 1, neither step applies and the call returns false.
         */
        override fun compareAndSetSchemaVersion(name: String, expected: Int, newVersion: Int): Boolean {
            if (client.execute("UPDATE klib_schema SET version = ? WHERE name = ? AND version = ?", newVersion, name, expected) == 1) {
                return true
            }
            // A missing row stands for version 0.
            if (expected != 0 || schemaVersion(name) != 0) return false
            return client.execute("INSERT INTO klib_schema (name, version) VALUES (?, ?)", name, newVersion) == 1
        }
    }

    private companion object {
        const val QUEUE_CAPACITY = 128
    }
}
