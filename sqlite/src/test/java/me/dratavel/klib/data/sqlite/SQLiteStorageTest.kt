/*
 * Tests for the SQLite-backed storage provider, each working on a database file in a JUnit
 * temporary directory. Sessions made by open() are recorded and disposed after every test. The
 * typed test instead gets its own session from withSession on a separate file. The tests cover
 * namespaced key-value operations, all-or-nothing transactions, ordered one-time migrations with
 * version checks, typed views with codec conversion and suspend helpers, and a player repository
 * that falls back to a default. The top-level Text codec, join and causes helpers are shared by
 * these tests.
 */
package me.dratavel.klib.data.sqlite

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import me.dratavel.klib.data.Migration
import me.dratavel.klib.data.MigrationRunner
import me.dratavel.klib.data.Schema
import me.dratavel.klib.data.StorageException
import me.dratavel.klib.data.StorageSession
import me.dratavel.klib.data.TypedKeyValueView
import me.dratavel.klib.data.cache.DataCodec
import me.dratavel.klib.data.cache.KeyValuePlayerDataRepository
import me.dratavel.klib.data.deleteAwait
import me.dratavel.klib.data.entriesAwait
import me.dratavel.klib.data.getAwait
import me.dratavel.klib.data.putAwait
import me.dratavel.klib.data.transaction
import me.dratavel.klib.data.transactionAwait
import me.dratavel.klib.data.typed
import me.dratavel.klib.data.withSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

object Text : DataCodec<String> {
    override fun encode(value: String): ByteArray = value.toByteArray()
    /**
     * Both directions use UTF-8, Kotlin's default for toByteArray and String(ByteArray), so every
     * string round-trips.
     */
    override fun decode(bytes: ByteArray): String = String(bytes)
}

fun <T> CompletionStage<T>.join(): T = toCompletableFuture().get(20, TimeUnit.SECONDS)

/**
 * Lists the error and each cause below it, outermost first, so an assertion can find a message or
 * type however deeply ExecutionException wrapped it.
 */
fun causes(error: Throwable): List<Throwable> = generateSequence(error) { it.cause }.toList()

class SQLiteStorageTest {
    @TempDir
    lateinit var dir: Path
    // Every session that open() makes is kept here, so close() can dispose it after the test even
    // when an assertion fails midway.
    private val sessions = mutableListOf<StorageSession>()

    // Each call opens a new session on the same data.db file, so two calls within a test share the
    // stored data.
    private fun open(): StorageSession = SQLiteStorageProvider(dir.resolve("data.db")).open().join().also { sessions += it }

    @AfterEach
    fun close() = sessions.forEach { it.dispose() }

    // Gives null for a missing key and the stored bytes decoded as a string otherwise.
    private fun StorageSession.text(namespace: String, key: String) = get(namespace, key).join().map { String(it) }.orElse(null)

    @Test
    fun `session puts, gets, lists and deletes values by namespace`() {
        val session = open()
        session.put("a", "k1", "one".toByteArray()).join()
        session.put("a", "k2", "two".toByteArray()).join()
        session.put("b", "k1", "other".toByteArray()).join()
        // Overwrites k1 in namespace a only. The k1 in namespace b is a separate entry.
        session.put("a", "k1", "uno".toByteArray()).join()
        assertEquals(mapOf("k1" to "uno", "k2" to "two"), session.entries("a").join().mapValues { String(it.value) })
        session.delete("a", "k1").join()
        assertNull(session.text("a", "k1"))
        assertEquals("other", session.text("b", "k1"))
        assertEquals("two", open().text("a", "k2"), "a second session sees the same file")
        session.dispose()
        // A disposed session refuses further work, and the refusal arrives through the stage as
        // ExecutionException.
        assertThrows<ExecutionException> { session.get("a", "k2").join() }
    }

    @Test
    fun `transaction commits as a whole and rolls back as a whole`() {
        val session = open()
        // The block's value becomes the transaction's result. The read sees the uncommitted
        // one-byte value "1", and 1 + 1 gives 2.
        assertEquals(2, session.transaction { tx ->
            tx.put("t", "x", "1".toByteArray())
            tx.put("t", "y", "2".toByteArray())
            tx.get("t", "x").get().size + 1
        }.join())
        val failure = assertThrows<ExecutionException> {
            session.transaction { tx ->
                tx.put("t", "x", "changed".toByteArray())
                tx.delete("t", "y")
                throw IllegalStateException("boom")
            }.join()
        }
        // The block's own exception appears in the cause chain, and both changes made before the
        // throw were rolled back.
        assertTrue(causes(failure).any { it.message == "boom" })
        assertEquals("1", session.text("t", "x"))
        assertEquals("2", session.text("t", "y"))
    }

    @Test
    fun `migrations apply in order once, each in its own transaction`() {
        val session = open()
        val applied = mutableListOf<Int>()
        fun step(version: Int) = Migration(version) { context ->
            applied += version
            context.put("log", "v$version", byteArrayOf(version.toByte()))
        }
        // Migrations given out of order, 5 then 2, still run as 2 then 5, and the runner returns
        // the highest version, 5.
        val schema = Schema("players", listOf(step(5), step(2)))
        assertEquals(5, MigrationRunner.apply(session, schema).join())
        assertEquals(listOf(2, 5), applied)
        // The second run finds version 5 already stored and runs nothing, so applied is unchanged.
        assertEquals(5, MigrationRunner.apply(session, schema).join())
        assertEquals(listOf(2, 5), applied)
        assertEquals(setOf("v2", "v5"), session.entries("log").join().keys)
    }

    @Test
    fun `a failing migration keeps the versions before it and a newer stored version is refused`() {
        val session = open()
        // Migration 2 throws, but migration 1 committed in its own transaction, so the stored
        // version stays at 1.
        val failing = Schema("s", listOf(Migration(1) {}, Migration(2) { throw IllegalStateException("bad step") }))
        assertThrows<ExecutionException> { MigrationRunner.apply(session, failing).join() }
        assertEquals(1, session.transaction { it.schemaVersion("s") }.join())
        // Rerunning with a working migration 2 starts from version 1 and reaches 2.
        assertEquals(2, MigrationRunner.apply(session, Schema("s", listOf(Migration(1) {}, Migration(2) {}))).join())
        // A schema whose highest version is 1 meets stored version 2 and fails with a
        // StorageException.
        val older = assertThrows<ExecutionException> { MigrationRunner.apply(session, Schema("s", listOf(Migration(1) {}))).join() }
        assertTrue(causes(older).any { it is StorageException && "Unsupported schema version 2" in it.message!! })
        // The compare-and-set fails because the stored version, 2, is not the expected 1.
        assertFalse(session.transaction { it.compareAndSetSchemaVersion("s", 1, 3) }.join())
    }

    @Test
    fun `typed store and suspend helpers`() = runBlocking {
        SQLiteStorageProvider(dir.resolve("typed.db")).withSession { session ->
            val store = session.typed("greetings", Text)
            store.putAwait("en", "hello")
            store.put("fr", "bonjour").join()
            assertEquals("hello", store.getAwait("en"))
            assertEquals(mapOf("en" to "hello", "fr" to "bonjour"), store.entriesAwait())
            var leaked: TypedKeyValueView<String>? = null
            // The view's put and delete take effect only when the transaction commits. The block's
            // value, bonjour!, is what the suspending call returns.
            assertEquals("bonjour!", store.transaction { view ->
                leaked = view
                view.put("de", "hallo")
                view.delete("en")
                view.get("fr").get() + "!"
            })
            // The view escaped the transaction, and using it after the transaction ended throws
            // IllegalStateException.
            assertThrows<IllegalStateException> { leaked!!.get("fr") }
            assertEquals(setOf("de", "fr"), store.entries().join().keys)
            store.deleteAwait("fr")
            assertNull(store.get("fr").join().orElse(null))
            session.putAwait("raw", "k", byteArrayOf(1, 2))
            // Arrays compare by reference, so the bytes are compared as lists.
            assertEquals(listOf<Byte>(1, 2), session.getAwait("raw", "k")!!.toList())
            assertEquals(1, session.transactionAwait { it.get("raw", "k").get()[0].toInt() })
            session.deleteAwait("raw", "k")
            assertTrue(session.entriesAwait("raw").isEmpty())
            assertEquals("hallo", store.transactionAsync { it.get("de").get() }.join())
        }
    }

    @Test
    fun `player data loads defaults until saved`() {
        // The lambda supplies the value for any player never saved. Saved values go into the
        // players namespace through Text.
        val repository = KeyValuePlayerDataRepository(open(), "players", Text) { "new player" }
        val id = UUID.randomUUID()
        assertEquals("new player", repository.load(id).join())
        repository.save(id, "veteran").join()
        assertEquals("veteran", repository.load(id).join())
        // A different random id has nothing saved, so it gets the default.
        assertEquals("new player", repository.load(UUID.randomUUID()).join())
    }
}
