/*
 * Opens SQLite storage on the file given on the command line, brings the greetings schema up to
 * its latest migration, then writes and reads strings through a typed view that encodes them with
 * a string codec.
 */
package me.dratavel.klib.examples

import java.nio.file.Path
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import me.dratavel.klib.data.Migration
import me.dratavel.klib.data.MigrationRunner
import me.dratavel.klib.data.Schema
import me.dratavel.klib.data.cache.DataCodec
import me.dratavel.klib.data.getAwait
import me.dratavel.klib.data.putAwait
import me.dratavel.klib.data.sqlite.SQLiteStorageProvider
import me.dratavel.klib.data.typed
import me.dratavel.klib.data.withSession

/**
 * Kotlin's toByteArray and String(bytes) both default to UTF-8, so any string decodes back to
 * itself.
 */
private object Utf8 : DataCodec<String> {
    override fun encode(value: String): ByteArray = value.toByteArray()
    override fun decode(bytes: ByteArray): String = String(bytes)
}

/** Opens an SQLite storage in the file named on the command line, migrates it and stores a typed value. */
fun main(args: Array<String>) = runBlocking {
    val file = Path.of(args.singleOrNull() ?: error("usage: SqliteExample <database file>"))
    SQLiteStorageProvider(file).withSession { session ->
        val schema = Schema("greetings", listOf(Migration(1) { it.put("greetings", "en", Utf8.encode("hello")) }))
        // Migration 1 seeds "en" inside the migration transaction, so "en" reads back as hello
        // while "fr" is written only afterwards through the typed view.
        val version = MigrationRunner.apply(session, schema).await()
        val greetings = session.typed("greetings", Utf8)
        greetings.putAwait("fr", "bonjour")
        println("schema ${schema.name()} at version $version")
        println("en = ${greetings.getAwait("en")}, fr = ${greetings.getAwait("fr")}")
    }
}
