/*
 * Runs JDBC reads and transactions on a bounded executor built from the source and config, and
 * returns each stage after attaching failure logging. Closing happens once: the first closeAsync
 * starts executor shutdown, then disposes the source and settles a shared future. dispose starts
 * the same close and blocks on that future with a configured timeout.
 */
package me.dratavel.klib.data.jdbc

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

import me.dratavel.klib.KLogger
import me.dratavel.klib.data.StorageException
import me.dratavel.klib.scope.Disposable

/**
 * Owns one [DatabaseSource] and a bounded JDBC executor.
 * Failed operations are logged and not retried automatically.
 */
class Database internal constructor(
    private val source: DatabaseSource,
    private val config: DatabaseConfig,
    private val logger: KLogger,
) : Disposable, AutoCloseable {
    /**
     * Built at construction, so worker count, queue size and statement timeout are fixed for this
     * instance's life.
     */
    internal val executor = JdbcExecutor(
        dataSource = source,
        parallelism = config.workers,
        queueCapacity = config.queueCapacity,
        statementTimeoutSeconds = config.statementTimeoutSeconds,
    )
    /**
     * Read and written only inside the synchronized closeAsync, so only the first call starts
     * shutdown.
     */
    private var closing = false
    /**
     * Shared by every closeAsync caller, so repeated calls see the same outcome.
     */
    private val closed = CompletableFuture<Void?>()

    fun <T> readAsync(work: SqlWork<T>): CompletionStage<T> = observe(executor.work(work))

    fun <T> transactionAsync(work: SqlWork<T>): CompletionStage<T> =
        transactionAsync(SqlTransactionOptions.defaults(), work)

    fun <T> transactionAsync(options: SqlTransactionOptions, work: SqlWork<T>): CompletionStage<T> =
        observe(executor.transaction(options, work))

    // Logs failures but hands back the original stage so callers still see the error.
    private fun <T> observe(result: CompletionStage<T>): CompletionStage<T> {
        // The stage made by whenComplete is discarded, so logging never changes what callers
        // receive.
        result.whenComplete { _, failure ->
            if (failure != null) logger.warn("Database operation failed; inspect returned stage (no automatic retry)")
        }
        return result
    }

    @Synchronized
    fun closeAsync(): CompletionStage<Void?> {
        if (!closing) {
            closing = true
            val stage = executor.closeAsync()
            stage.whenComplete { _, failure ->
                val error = try {
                    source.dispose()
                    failure
                } catch (cleanup: Throwable) {
                    failure?.apply { addSuppressed(cleanup) } ?: cleanup
                }
                if (error == null) closed.complete(null) else closed.completeExceptionally(error)
            }
        }
        // Callers get a dependent stage, so completing it does not complete closed.
        return closed.thenApply { null }
    }

    override fun dispose() {
        val closing = closeAsync()
        // Checked after closeAsync, so shutdown has already begun when this throws.
        if (executor.isWorkerThread()) {
            throw StorageException("Cannot wait for database close inside its SQL callback; use closeAsync")
        }
        try {
            // Timeouts and close failures land in the generic Exception branch.
            closing.toCompletableFuture().get(config.closeTimeout.toMillis(), TimeUnit.MILLISECONDS)
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag cleared by get.
            Thread.currentThread().interrupt()
            throw StorageException("Interrupted while draining database; resources may still be active", interrupted)
        } catch (failure: Exception) {
            throw StorageException("Database close did not complete; resources may still be active", failure)
        }
    }

    override fun close() = dispose()
}
