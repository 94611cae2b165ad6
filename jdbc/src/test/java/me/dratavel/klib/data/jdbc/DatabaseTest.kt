/*
 * Runs the database API against SQLite files in a temporary directory. It covers migrations
 * through a caller's engine, binding and reading each argument type, rollback of failed
 * transactions, the worker count and connect timeout URLs. Each Databases.open is tied to a Scope,
 * and disposing the scope closes the database.
 */
package me.dratavel.klib.data.jdbc

import java.math.BigDecimal
import java.nio.file.Path
import java.sql.Connection
import java.sql.Types
import java.time.Instant
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import javax.sql.DataSource
import kotlinx.coroutines.runBlocking
import me.dratavel.klib.KLogger
import me.dratavel.klib.data.StorageException
import me.dratavel.klib.scope.Scope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A caller's migration engine: version N means tables t1..tN exist, tracked in SQLite's user_version. */
class UserVersionEngine : SqlMigrationEngine {
    /**
     * Reads the version over a connection of its own.
     */
    override fun currentVersion(dataSource: DataSource): Int = dataSource.connection.use { connection ->
        connection.createStatement().use { it.executeQuery("PRAGMA user_version").use { rows -> rows.next(); rows.getInt(1) } }
    }

    /**
     * Creates one table per missing version and records it. From version 0 to target 2 this makes
     * t1 and t2; a current version at or above the target gives an empty range and changes
     * nothing.
     */
    override fun migrate(dataSource: DataSource, targetVersion: Int) = dataSource.connection.use { connection ->
        connection.createStatement().use { statement ->
            for (version in currentVersion(dataSource) + 1..targetVersion) {
                statement.execute("CREATE TABLE t$version (id INTEGER)")
                statement.execute("PRAGMA user_version = $version")
            }
        }
    }
}

class DatabaseTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Waits at most 20 seconds, so a stuck work fails the test instead of hanging it.
     */
    private fun <T> CompletionStage<T>.join(): T = toCompletableFuture().get(20, TimeUnit.SECONDS)
    /**
     * Every open in one test reaches the same database file.
     */
    private val url get() = "jdbc:sqlite:${dir.resolve("db.sqlite")}"
    private fun driver() = DatabaseConfig.driver("org.sqlite.JDBC", javaClass.classLoader, url, Properties())

    @Test
    fun `open migrates to the target, runs work and closes with its scope`() {
        val scope = Scope(KLogger(Logger.getLogger("test")))
        // Target 2 on an empty file, so the LIKE query finds t1 and t2.
        val database = Databases.open(scope, driver().migrations(UserVersionEngine(), 2).build()).join()
        assertEquals(2, database.readAsync { client ->
            client.query("SELECT name FROM sqlite_master WHERE name LIKE 't%'") { it.string("name") }.size
        }.join())
        scope.dispose()
        // Once the scope is disposed, work on the closed database fails and the scope takes no new
        // installs.
        assertThrows<ExecutionException> { database.readAsync { 1 }.join() }
        assertThrows<IllegalStateException> { scope.install(database) }
    }

    @Test
    fun `a schema newer than the target fails open and closes the source`() {
        // Migrates the shared file to version 3 first, so the later target of 1 is older than the
        // schema.
        Databases.open(Scope(), driver().migrations(UserVersionEngine(), 3).build()).join()
        var closed = false
        val source = JdbcDataSources.driver("org.sqlite.JDBC", javaClass.classLoader, url, Properties())
        val config = DatabaseConfig.builder { JdbcSource.owned(source) { closed = true } }.migrations(UserVersionEngine(), 1).build()
        val failure = assertThrows<ExecutionException> { Databases.open(Scope(), config).join() }
        assertTrue(failure.cause is StorageException)
        // The owned source's close callback has run even though open failed.
        assertTrue(closed)
    }

    @Test
    fun `arguments of each type bind and read back through SqlRow`() = runBlocking {
        val scope = Scope()
        val database = Databases.open(scope, DatabaseConfig.external(JdbcDataSources.driver("org.sqlite.JDBC", javaClass.classLoader, url, Properties())).build()).join()
        val id = UUID.randomUUID()
        val at = Instant.parse("2024-05-01T10:15:30Z")
        database.transaction { sql ->
            sql.execute("CREATE TABLE v (s TEXT, i INTEGER, l INTEGER, b BOOLEAN, d REAL, f REAL, sh INTEGER, by INTEGER, " +
                "bin BLOB, dec NUMERIC, u TEXT, ts TIMESTAMP, n TEXT, typed TEXT, tnull INTEGER)")
            // Short 3 and byte 4 go into integer columns; typed and nullOf pass an explicit SQL
            // type, one for a value and one for NULL.
            sql.execute("INSERT INTO v VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "text", 7, 1L shl 40, true, 1.5, 2.5f,
                3.toShort(), 4.toByte(), byteArrayOf(9, 8), BigDecimal("12.5"), id, at, null,
                SqlValue.typed("typed", Types.VARCHAR), SqlValue.nullOf(Types.INTEGER))
        }
        val row = database.read { sql ->
            sql.queryOne("SELECT * FROM v") { row ->
                listOf(row.string("s"), row.intValue("i"), row.longValue("l"), row.booleanValue("b"), row.decimal("d"),
                    row.uuid("u"), row.instant("ts"), row.stringOrNull("n"), row.string("typed"), row.intOrNull("tnull"),
                    row.intValue("sh") + row.intValue("by"), row.bytes("bin").toList())
            }
        }
        // The REAL 1.5 reads back through decimal() as BigDecimal 1.5, and 3 + 4 gives the 7.
        assertEquals(listOf("text", 7, 1L shl 40, true, BigDecimal("1.5"), id, at, null, "typed", null, 7, listOf<Byte>(9, 8)), row)
        // queryOne yields null when no row matches.
        assertNull(database.read { sql -> sql.queryOne("SELECT s FROM v WHERE i = ?", 0) { it.string("s") } })
        // An argument of unsupported type fails inside a StorageException whose cause chain holds
        // an IllegalArgumentException.
        val unsupported = assertThrows<StorageException> { database.read { sql -> sql.execute("SELECT ?", Any()) } }
        assertTrue(causes(unsupported).any { it is IllegalArgumentException })
        // string() on a NULL column fails with a message naming the column.
        val nullColumn = assertThrows<StorageException> { database.read { sql -> sql.queryOne("SELECT n FROM v") { it.string("n") } } }
        assertTrue(causes(nullColumn).any { "'n' is NULL" in it.message.orEmpty() })
        scope.dispose()
    }

    @Test
    fun `a failing transaction rolls back and reports its outcome`() {
        val scope = Scope()
        val database = Databases.open(scope, driver().workers(1).build()).join()
        database.transactionAsync { it.execute("CREATE TABLE k (id INTEGER PRIMARY KEY)") }.join()
        val options = SqlTransactionOptions.defaults().withIsolation(Connection.TRANSACTION_SERIALIZABLE)
        val failure = assertThrows<ExecutionException> {
            database.transactionAsync(options) { sql ->
                sql.execute("INSERT INTO k VALUES (1)")
                // The second insert breaks the primary key, so the transaction reports ROLLED_BACK
                // and the first row is gone too.
                sql.execute("INSERT INTO k VALUES (1)")
            }.join()
        }
        assertEquals(JdbcTransactionException.Outcome.ROLLED_BACK, (failure.cause as JdbcTransactionException).outcome)
        assertEquals(0, database.readAsync { sql -> sql.query("SELECT id FROM k") { it.intValue("id") }.size }.join())
        // Waiting on another work from inside a work fails with an IllegalStateException in the
        // cause chain.
        val nested = assertThrows<ExecutionException> { database.readAsync { database.readAsync { 1 }.join() }.join() }
        assertTrue(causes(nested).any { it is IllegalStateException })
        // TRANSACTION_NONE is not accepted as an isolation level.
        assertThrows<IllegalArgumentException> { options.withIsolation(Connection.TRANSACTION_NONE) }
        scope.dispose()
    }

    @Test
    fun `the workers setting runs that many works at once`() {
        val scope = Scope()
        val database = Databases.open(scope, driver().workers(3).build()).join()
        val started = CountDownLatch(3)
        // Each work counts down, then waits for the other two, so all three return true only if
        // three works run at the same time.
        val works = List(3) { database.readAsync { started.countDown(); started.await(10, TimeUnit.SECONDS) } }
        assertEquals(listOf(true, true, true), works.map { it.join() })
        scope.dispose()
    }

    @Test
    fun `connect timeouts are written in each driver's unit`() {
        // PostgreSQL takes whole seconds, rounded up: (2500 + 999) / 1000 = 3.
        assertEquals("jdbc:postgresql://h/db?connectTimeout=3", SqlDialect.POSTGRESQL.applyConnectTimeout("jdbc:postgresql://h/db", 2500))
        // The URL already has a query, so the parameter is joined with & and kept in milliseconds.
        assertEquals("jdbc:mariadb://h/db?ssl=false&connectTimeout=2500", SqlDialect.MYSQL.applyConnectTimeout("jdbc:mariadb://h/db?ssl=false", 2500))
    }

    /**
     * The error followed by each of its causes in turn.
     */
    private fun causes(error: Throwable) = generateSequence(error) { it.cause }.toList()
}
