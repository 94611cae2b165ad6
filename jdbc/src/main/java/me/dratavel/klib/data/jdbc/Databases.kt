/*
 * Builds a Database on a lazily opened DatabaseSource and installs it into the scope. It then runs
 * the optional migrations, followed by one no-op work item on the database executor. It completes
 * the returned stage with the database, or fails it only after the database has been closed.
 */
package me.dratavel.klib.data.jdbc

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.logging.Logger
import me.dratavel.klib.KLogger
import me.dratavel.klib.scope.Scope

/**
 * Opens a [Database], running configured migrations before the returned stage completes.
 */
public class Databases private constructor() {
    public companion object {
        @JvmStatic public fun open(scope: Scope, config: DatabaseConfig): CompletionStage<Database> {
            // An explicit config logger wins over a scope capability; the JDK logger is the last
            // fallback.
            val logger = config.logger ?: scope.findCapability(KLogger::class.java)
                .orElseGet { KLogger(Logger.getLogger("KlibDatabase")) }
            val database = Database(DatabaseSource(config.factory), config, logger)
            val opened = CompletableFuture<Database>()
            // If install fails, the database is closed and an already failed stage is returned.
            try { scope.install(database) } catch (failure: Throwable) {
                database.closeAsync(); opened.completeExceptionally(failure); return opened
            }
            // Cancelling the returned stage closes the database.
            opened.whenComplete { _, _ -> if (opened.isCancelled) database.closeAsync() }
            val initialization = config.migrations?.let { database.executor.initialize(it, config.targetVersion) }
                ?: CompletableFuture.completedFuture(null)
            // The no-op work runs only after initialization succeeds; its failure takes the same
            // cleanup path as a migration failure.
            initialization.thenCompose { database.executor.work { Unit } }.whenComplete { _, failure ->
                if (failure != null) {
                    database.closeAsync().whenComplete { _, cleanup ->
                        if (cleanup != null && cleanup !== failure) failure.addSuppressed(cleanup)
                        opened.completeExceptionally(failure)
                    }
                    logger.warn("Database open failed; resources are being drained")
                } else {
                    // complete returns false if the caller already cancelled, so the unused
                    // database is closed.
                    if (!opened.complete(database)) database.closeAsync()
                    logger.info("Database opened")
                }
            }
            return opened
        }
    }
}
