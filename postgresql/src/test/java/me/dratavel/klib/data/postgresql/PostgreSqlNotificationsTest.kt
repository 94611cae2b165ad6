/*
 * Integration tests for PostgreSQL LISTEN/NOTIFY sessions against a server named by environment
 * variables. A listener session is opened on a set of channels and awaited through ready(). It is
 * then fed notifications from a separate plain JDBC connection. Finally it is closed, once
 * asynchronously and once directly, and completion() must be done after each close. The second
 * test checks that listen rejects a URL of another database and an empty channel set.
 */
package me.dratavel.klib.data.postgresql

import java.sql.DriverManager
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs against the PostgreSQL server that .ci/servers.sh starts. */
class PostgreSqlNotificationsTest {
    private fun setting(name: String) = System.getenv(name) ?: error("$name is not set: start the servers with .ci/servers.sh")
    private val url = setting("KLIB_POSTGRESQL_URL")
    private val properties = Properties().apply {
        setProperty("user", setting("KLIB_POSTGRESQL_USER"))
        setProperty("password", setting("KLIB_POSTGRESQL_PASSWORD"))
    }

    @Test
    fun `a NOTIFY reaches the listener once LISTEN is ready, and closing completes the session`() {
        val received = LinkedBlockingQueue<PostgreSqlNotification>()
        val options = PostgreSqlListenOptions.builder().pollTimeout(java.time.Duration.ofMillis(100)).build()
        // The quoted mixed-case channel checks that names keep their case and embedded quote. An
        // unquoted identifier would instead be folded to lower case by PostgreSQL.
        val session = PostgreSqlNotifications.listen(url, properties, setOf("orders", "Mixed\"Case"), options) { received.put(it) }
        // PostgreSQL only delivers a NOTIFY to sessions already listening, so sending waits until
        // ready() completes.
        session.ready().toCompletableFuture().get(10, TimeUnit.SECONDS)
        DriverManager.getConnection(url, properties).use { sender ->
            val pid = sender.createStatement().executeQuery("SELECT pg_backend_pid()").use { it.next(); it.getInt(1) }
            sender.createStatement().use {
                it.execute("NOTIFY orders, 'created 7'")
                it.execute("SELECT pg_notify('Mixed\"Case', 'quoted')")
                // No session listens on ignored, so nothing from it may arrive. The isEmpty check
                // at the end confirms the queue holds no extra notification.
                it.execute("NOTIFY ignored, 'x'")
            }
            val first = received.poll(10, TimeUnit.SECONDS)!!
            assertEquals(listOf("orders", "created 7", pid), listOf(first.channel(), first.payload(), first.processId()))
            assertEquals("Mixed\"Case" to "quoted", received.poll(10, TimeUnit.SECONDS)!!.let { it.channel() to it.payload() })
        }
        session.closeAsync().toCompletableFuture().get(10, TimeUnit.SECONDS)
        // Once closeAsync's stage has completed, completion is already done and needs no further
        // wait.
        assertTrue(session.completion().toCompletableFuture().isDone)
        val second = PostgreSqlNotifications.listen(url, properties, setOf("other"), options) {}
        second.ready().toCompletableFuture().get(10, TimeUnit.SECONDS)
        second.close()
        assertTrue(second.completion().toCompletableFuture().isDone)
        assertTrue(received.isEmpty())
    }

    @Test
    fun `non-PostgreSQL URLs and empty channel sets are refused`() {
        val defaults = PostgreSqlListenOptions.defaults()
        assertThrows<IllegalArgumentException> { PostgreSqlNotifications.listen("jdbc:mysql://x/y", properties, setOf("a"), defaults) {} }
        assertThrows<IllegalArgumentException> { PostgreSqlNotifications.listen(url, properties, emptySet(), defaults) {} }
    }
}
