/*
 * An integration test that runs one key-value scenario against a MariaDB server. The server URL
 * and credentials come from environment variables. exercise opens a session and checks overwriting
 * puts, entry listing, a committed and a rolled-back transaction, deletes and two migration runs,
 * blocking on each returned stage. Each test builds providers in a different way and passes them
 * to exercise, so every construction path meets the same checks.
 */
package me.dratavel.klib.data.mysql

import java.util.Properties
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import me.dratavel.klib.KLogger
import me.dratavel.klib.data.Migration
import me.dratavel.klib.data.MigrationRunner
import me.dratavel.klib.data.Schema
import me.dratavel.klib.data.StorageProvider
import me.dratavel.klib.data.jdbc.JdbcDataSources
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs against the MariaDB server that .ci/servers.sh starts. */
class MySqlStorageProviderTest {
    /**
     * Throws IllegalStateException when the variable is missing, so creating the test instance
     * fails before any test body runs.
     */
    private fun setting(name: String) = System.getenv(name) ?: error("$name is not set: start the servers with .ci/servers.sh")
    private val url = setting("KLIB_MARIADB_URL")
    private val user = setting("KLIB_MARIADB_USER")
    private val password = setting("KLIB_MARIADB_PASSWORD")

    /**
     * A stage that completes exceptionally throws ExecutionException here, which the rollback
     * assertion below relies on. A stage that stalls ends in TimeoutException after 20 seconds.
     */
    private fun <T> CompletionStage<T>.join(): T = toCompletableFuture().get(20, TimeUnit.SECONDS)

    private fun exercise(provider: StorageProvider) {
        // A random namespace keeps rows left by earlier runs, or by the other providers in the
        // same test, out of the exact entries comparisons.
        val namespace = "ns-" + UUID.randomUUID()
        val session = provider.open().join()
        try {
            session.put(namespace, "a", "1".toByteArray()).join()
            session.put(namespace, "b", "2".toByteArray()).join()
            session.put(namespace, "a", "one".toByteArray()).join()
            assertEquals(mapOf("a" to "one", "b" to "2"), session.entries(namespace).join().mapValues { String(it.value) })
            session.transaction { it.delete(namespace, "b"); it.put(namespace, "c", "3".toByteArray()) }.join()
            assertThrows<ExecutionException> {
                // The block throws after its put, so the whole transaction must roll back and d
                // stays absent.
                session.transaction { it.put(namespace, "d", "4".toByteArray()); error("roll back") }.join()
            }
            assertFalse(session.get(namespace, "d").join().isPresent)
            assertEquals(setOf("a", "c"), session.entries(namespace).join().keys)
            session.delete(namespace, "a").join()
            assertEquals("3", String(session.get(namespace, "c").join().get()))
            val schema = Schema(namespace, listOf(Migration(1) { it.put(namespace, "m1", byteArrayOf(1)) }, Migration(2) {}))
            // Both runs return 2, the highest migration version, and only m1 is added to the
            // namespace's keys.
            assertEquals(2, MigrationRunner.apply(session, schema).join())
            assertEquals(2, MigrationRunner.apply(session, schema).join())
            assertEquals(setOf("c", "m1"), session.entries(namespace).join().keys)
        } finally {
            session.dispose()
        }
    }

    @Test
    fun `storage works through the URL constructors`() {
        exercise(MySqlStorageProvider(url, user, password))
        exercise(MySqlStorageProvider(url, user, password, KLogger(Logger.getLogger("mysql"))))
    }

    @Test
    fun `storage works through a DataSource and a blank URL is refused`() {
        val properties = Properties().apply { setProperty("user", user); setProperty("password", password) }
        exercise(MySqlStorageProvider(JdbcDataSources.driver("org.mariadb.jdbc.Driver", javaClass.classLoader, url, properties), null))
        assertThrows<IllegalArgumentException> { MySqlStorageProvider(" ", user, password) }
    }
}
