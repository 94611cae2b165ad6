/*
 * Integration tests for pooled JDBC access and PostgreSQL settings, against MariaDB and PostgreSQL
 * servers named by environment variables. Each test opens its database inside a Scope and disposes
 * that scope at the end. The first test shows that disposing the scope also closes the pool. The
 * tests check three things: a one-connection DBCP pool serves every call, a connect timeout
 * reaches each driver in that driver's unit, and PostgreSqlDatabase applies its timeouts, holds an
 * advisory lock while migrating and rolls back a transaction that its statement timeout cancels.
 */
package me.dratavel.klib.data.pool

import java.time.Duration
import java.util.Properties
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import me.dratavel.klib.data.jdbc.DatabaseConfig
import me.dratavel.klib.data.jdbc.Databases
import me.dratavel.klib.data.jdbc.JdbcDataSources
import me.dratavel.klib.data.jdbc.JdbcTransactionException
import me.dratavel.klib.data.jdbc.queryOne
import me.dratavel.klib.scope.Scope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs against the MariaDB and PostgreSQL servers that .ci/servers.sh starts. */
class PoolAndPostgreSqlTest {
    private fun setting(name: String) = System.getenv(name) ?: error("$name is not set: start the servers with .ci/servers.sh")
    private fun <T> CompletionStage<T>.join(): T = toCompletableFuture().get(30, TimeUnit.SECONDS)
    /**
     * Builds user and password from prefixed variables, so KLIB_MARIADB reads KLIB_MARIADB_USER
     * and KLIB_MARIADB_PASSWORD.
     */
    private fun credentials(prefix: String) = Properties().apply {
        setProperty("user", setting("${prefix}_USER"))
        setProperty("password", setting("${prefix}_PASSWORD"))
    }
    private val mariadb = setting("KLIB_MARIADB_URL")
    private val postgresql = setting("KLIB_POSTGRESQL_URL")

    @Test
    fun `database work runs on pooled connections and closing the database closes the pool`() {
        val source = JdbcDataSources.driver("org.mariadb.jdbc.Driver", javaClass.classLoader, mariadb, credentials("KLIB_MARIADB"))
        val scope = Scope()
        // Two workers share this pool, and the assertion below expects a single connection behind
        // all of their calls.
        val config = DatabaseConfig.builder(JdbcPools.dbcp(source, JdbcPoolOptions(1))).workers(2).build()
        val database = Databases.open(scope, config).join()
        // CONNECTION_ID() is the server's id for the session. Getting one id from four reads means
        // the same physical connection was reused each time.
        val ids = (1..4).map { database.readAsync { it.queryOne("SELECT CONNECTION_ID() AS id") { row -> row.longValue("id") } } }
            .map { it.join() }.toSet()
        assertEquals(1, ids.size, "one pooled connection serves every call")
        // Disposing the scope closes the database and its pool, which should end that server
        // session.
        scope.dispose()
        // A fresh, unpooled connection from the raw source looks up the old id in the server's
        // process list.
        source.connection.use { connection ->
            val open = { connection.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE ID = ${ids.single()}").use { it.next(); it.getInt(1) } }
            // The server can drop the session a little after the client closes it. This polls up
            // to 50 times, sleeping 100 ms while the id is still listed, before the final
            // assertion.
            repeat(50) { if (open() != 0) Thread.sleep(100) }
            assertEquals(0, open())
        }
        assertThrows<IllegalArgumentException> { JdbcPoolOptions(1, Duration.ofSeconds(1), Duration.ofMillis(500)) }
    }

    @Test
    fun `connect timeouts reach each driver in its own unit`() {
        // 2500 ms shows the unit conversion. PostgreSQL's driver takes connectTimeout in seconds,
        // so the URL ends with 3 (rounded up). MariaDB's driver takes milliseconds, so its URL
        // keeps 2500.
        val timeout = Duration.ofMillis(2500)
        // Opens a one-off database, reads the URL that the driver reports for its connection, and
        // disposes the scope once that read has completed.
        fun urlSeen(driver: String, url: String, prefix: String): String {
            val scope = Scope()
            val database = Databases.open(scope, DatabaseConfig.driver(driver, javaClass.classLoader, url, credentials(prefix), timeout).build()).join()
            return database.readAsync { it.connection().metaData.url }.join().also { scope.dispose() }
        }
        assertTrue(urlSeen("org.postgresql.Driver", postgresql, "KLIB_POSTGRESQL").endsWith("connectTimeout=3"))
        assertTrue(urlSeen("org.mariadb.jdbc.Driver", mariadb, "KLIB_MARIADB").contains("connectTimeout=2500"))
        // A jdbc:mysql: URL with permitMysqlScheme is still served by the MariaDB driver and must
        // also get the millisecond value.
        assertTrue(urlSeen("org.mariadb.jdbc.Driver", mariadb.replace("jdbc:mariadb:", "jdbc:mysql:") + "?permitMysqlScheme", "KLIB_MARIADB")
            .contains("connectTimeout=2500"))
        // A zero timeout is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { DatabaseConfig.driver("org.postgresql.Driver", javaClass.classLoader, postgresql, Properties(), Duration.ZERO) }
    }

    @Test
    fun `PostgreSqlDatabase reads, runs limited transactions and migrates under the advisory lock`() = runBlocking {
        val scope = Scope()
        val options = PostgreSqlDatabaseOptions(postgresql, setting("KLIB_POSTGRESQL_USER"), setting("KLIB_POSTGRESQL_PASSWORD"), "klib-test",
            workers = 2, statementTimeout = Duration.ofSeconds(1), lockTimeout = Duration.ofMillis(700))
        val database = PostgreSqlDatabase(scope, options, javaClass.classLoader)
        assertEquals(42, database.read { it.queryOne("SELECT 42 AS answer") { row -> row.intValue("answer") } })
        // Inside a transaction the server reports the timeouts in its own units: 1s and 700ms from
        // the options, plus an idle-in-transaction limit of 1min that these options do not set.
        assertEquals(listOf("1s", "700ms", "1min"), database.transaction { sql ->
            listOf("statement_timeout", "lock_timeout", "idle_in_transaction_session_timeout").map { setting ->
                sql.queryOne("SELECT current_setting('$setting') AS value") { it.string("value") }!!
            }
        })
        // The migration body reports its own statement_timeout and how many advisory locks its
        // backend holds. "1min 1" means the migration runs under a one-minute statement timeout
        // rather than the one-second one, and holds exactly one advisory lock.
        val locks = database.migrate("schema") { sql ->
            sql.queryOne("SELECT current_setting('statement_timeout') || ' ' || COUNT(*) AS state FROM pg_locks " +
                "WHERE locktype = 'advisory' AND pid = pg_backend_pid()") { it.string("state") }
        }
        assertEquals("1min 1", locks)
        // pg_sleep(3) outlasts the one-second statement timeout, so the server cancels the
        // statement and the transaction fails.
        val slow = assertThrows<JdbcTransactionException> { database.transaction { it.queryOne("SELECT pg_sleep(3) IS NULL AS done") { row -> row.booleanValue("done") } } }
        assertEquals(JdbcTransactionException.Outcome.ROLLED_BACK, slow.outcome)
        // SQLSTATE 57014 is PostgreSQL's query_canceled. Walking the cause chain finds it however
        // deeply the exception has been wrapped.
        assertTrue(generateSequence(slow as Throwable) { it.cause }.any { it is java.sql.SQLException && it.sqlState == "57014" })
        scope.dispose()
    }
}
