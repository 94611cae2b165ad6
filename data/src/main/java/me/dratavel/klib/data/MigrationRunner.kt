/*
 * Runs a schema's migrations against a storage session, one transaction per migration, and
 * completes with the schema version reached. Each transaction reads the stored version and applies
 * the first declared migration above it. It then advances the stored version by compare-and-set,
 * and the chain starts another transaction until none is pending. An empty schema declares version
 * 0, so a stored version of 0 finishes at once with 0.
 */
package me.dratavel.klib.data

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

class MigrationRunner private constructor() {

    companion object {
        @JvmStatic
        fun apply(session: StorageSession, schema: Schema): CompletionStage<Int> =
            step(session, schema)

        // Applies at most one pending migration per transaction and repeats until none is left.
        private fun step(session: StorageSession, schema: Schema): CompletionStage<Int> =
            session.transaction { context ->
                val current = context.schemaVersion(schema.name())
                // A stored version below zero or above the newest declared migration is rejected
                // before any migration runs.
                if (current < 0 || current > schema.version()) {
                    throw StorageException(
                        "Unsupported schema version " + current +
                            " for " + schema.name() + "; latest declared version is " + schema.version()
                    )
                }
                // Schema keeps migrations sorted ascending, so this picks the lowest pending one;
                // with current 0 and versions 1 and 3, it picks 1, then 3 on the next pass.
                val next = schema.migrations().firstOrNull { migration -> migration.version() > current }
                    ?: return@transaction Step(version = current, done = true)
                next.apply(context)
                // If another runner changed the stored version after it was read, the compare
                // fails and this throws rather than overwriting it.
                if (!context.compareAndSetSchemaVersion(schema.name(), current, next.version())) {
                    throw StorageException("Concurrent migration detected for schema " + schema.name())
                }
                Step(version = next.version(), done = false)
            }.thenCompose { state ->
                if (state.done) {
                    CompletableFuture.completedFuture(state.version)
                } else {
                    // Each recursion opens a fresh transaction; with versions 1 and 3 the chain
                    // runs three transactions and completes with 3.
                    step(session, schema)
                }
            }
    }

    private class Step(
        val version: Int,
        val done: Boolean,
    )
}
