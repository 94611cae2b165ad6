/*
 * Runs JDBC work on a fixed pool of daemon threads and returns each result as a CompletionStage.
 * Work and transaction calls take a connection from the DataSource and hand it to the SqlWork
 * through a SqlClient. Every public entry point goes through submit, which queues the task, and
 * then through execute, which drives a TransactionState through begin, commit or fail, then
 * release, then throwFailure. Two thread-locals mark pool threads and code running inside a
 * callback, so dispose never waits on its own thread and nested submissions fail at once. open
 * builds an executor, brings the schema to the target version, and closes the executor again if
 * that fails.
 */
package me.dratavel.klib.data.jdbc

import java.sql.Connection
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import javax.sql.DataSource
import me.dratavel.klib.data.StorageException
import me.dratavel.klib.scope.Disposable

class JdbcExecutor @JvmOverloads constructor(
    private val dataSource: DataSource,
    parallelism: Int,
    queueCapacity: Int,
    private val statementTimeoutSeconds: Int = 0,
) : Disposable, AutoCloseable {

    /**
     * Completed by the pool's terminated hook once shutdown has finished and every queued task has
     * run.
     */
    private val terminated = CompletableFuture<Void>()
    /**
     * True only while a SqlWork callback runs on this thread; submit checks it to refuse nested
     * work.
     */
    private val inCallback = ThreadLocal<Boolean>()
    /**
     * True on pool threads for the whole life of the thread, and removed when the thread's task
     * loop ends.
     */
    private val workerThread = ThreadLocal<Boolean>()
    private val executor: ThreadPoolExecutor

    init {
        // The queue holds at most queueCapacity tasks. AbortPolicy rejects new tasks once all
        // threads are busy and the queue is full, and submit turns that rejection into a failed
        // stage instead of throwing.
        require(parallelism > 0 && queueCapacity > 0) { "parallelism and queueCapacity must be positive" }
        require(statementTimeoutSeconds >= 0) { "statementTimeoutSeconds must not be negative" }
        val sequence = AtomicInteger()
        executor = object : ThreadPoolExecutor(
            parallelism, parallelism, 0L, TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(queueCapacity),
            ThreadFactory { task ->
                Thread({
                    workerThread.set(true)
                    try {
                        task.run()
                    } finally {
                        workerThread.remove()
                    }
                }, "klib-sql-${sequence.incrementAndGet()}").apply { isDaemon = true }
            },
            AbortPolicy(),
        ) {
            override fun terminated() {
                terminated.complete(null)
            }
        }
    }

    /**
     * Passes no transaction options, so the statements run under the connection's own auto-commit.
     */
    fun <T> work(work: SqlWork<T>): CompletionStage<T> = submit { execute(work, null) }

    fun <T> transaction(work: SqlWork<T>): CompletionStage<T> =
        transaction(SqlTransactionOptions.defaults(), work)

    fun <T> transaction(options: SqlTransactionOptions, work: SqlWork<T>): CompletionStage<T> =
        submit { execute(work, options) }

    fun closeAsync(): CompletionStage<Void> {
        executor.shutdown()
        // Returns a derived stage so that callers cannot complete the internal terminated future
        // themselves.
        return terminated.thenApply { null }
    }

    override fun dispose() {
        val closing = closeAsync()
        // On a pool thread the wait is skipped. Termination needs the current task to finish, so
        // blocking here would only run into the 30-second timeout.
        if (workerThread.get() == true) return
        try {
            closing.toCompletableFuture().get(30, TimeUnit.SECONDS)
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw StorageException("Interrupted while draining JDBC executor", error)
        } catch (error: ExecutionException) {
            throw StorageException("Could not drain JDBC executor; accepted work may still be running", error)
        } catch (error: TimeoutException) {
            throw StorageException("Could not drain JDBC executor; accepted work may still be running", error)
        }
    }

    override fun close() = dispose()

    internal fun isWorkerThread() = workerThread.get() == true

    internal fun initialize(
        migrations: SqlMigrationEngine,
        targetVersion: Int,
    ): CompletionStage<Unit> = submit {
        val current = migrations.currentVersion(dataSource)
        // For example, with targetVersion 3, a stored version of 5 or -1 fails here, a version of
        // 2 is migrated, and a version of 3 is only checked again.
        if (current < 0 || current > targetVersion) {
            throw StorageException("Unsupported SQL schema version $current; expected at most $targetVersion")
        }
        if (current < targetVersion) migrations.migrate(dataSource, targetVersion)
        // Reads the version a second time so that a migration that stops short is reported instead
        // of accepted.
        val actual = migrations.currentVersion(dataSource)
        if (actual != targetVersion) {
            throw StorageException("SQL migration ended at version $actual; expected $targetVersion")
        }
    }

    private fun <T> submit(operation: () -> T): CompletionStage<T> {
        val result = CompletableFuture<T>()
        // Work submitted from inside a callback fails immediately instead of being queued behind
        // the worker that is waiting for it.
        if (inCallback.get() == true) {
            result.completeExceptionally(
                IllegalStateException("Nested work on the same JDBC executor is forbidden; reuse the current SqlClient"))
            return result
        }
        try {
            executor.execute {
                // A stage cancelled while it was still queued never runs, so no connection is
                // taken for it.
                if (!result.isCancelled) {
                    try {
                        result.complete(operation())
                    } catch (error: Throwable) {
                        result.completeExceptionally(error)
                    }
                }
            }
        } catch (error: RejectedExecutionException) {
            result.completeExceptionally(error)
        }
        return result
    }

    private fun <T> execute(
        work: SqlWork<T>,
        options: SqlTransactionOptions?,
    ): T {
        // Every exit path, success or failure, goes through release before throwFailure, so the
        // connection is closed or aborted before any exception leaves.
        val state = TransactionState(options)
        var result: T? = null
        var client: SqlClient? = null
        try {
            val connection = dataSource.connection
            state.connection = connection
            // Non-transactional work relies on auto-commit, and begin switches it off only for
            // transactions, which lets release switch it back on.
            if (!connection.autoCommit) {
                throw IllegalStateException("DataSource must supply an auto-commit connection")
            }
            state.begin()
            val scopedClient = SqlClient(connection, statementTimeoutSeconds)
            client = scopedClient
            result = try {
                inCallback.set(true)
                try {
                    work.execute(scopedClient)
                } finally {
                    inCallback.remove()
                }
            } finally {
                scopedClient.finish()
            }
            // Returns at once when there are no options, since auto-commit has already applied
            // each statement.
            state.commit()
        } catch (error: Throwable) {
            state.fail(error)
        } finally {
            client?.finish()
            state.release()
        }
        // Failures recorded while releasing the connection are reported here as well.
        state.throwFailure()
        // Any failure has already been thrown above, so result is null here only when the work
        // itself returned null.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Records how far one transaction got and which connection settings it changed. Rollback,
     * restoration and the reported outcome all follow from these same flags.
     */
    private class TransactionState(private val options: SqlTransactionOptions?) {
        var connection: Connection? = null
        private var failure: Throwable? = null
        private var started = false
        private var commitAttempted = false
        private var committed = false
        private var rolledBack = false
        private var readOnlyChanged = false
        private var isolationChanged = false
        private var previousReadOnly = false
        private var previousIsolation = 0

        fun begin() {
            // Without options nothing is changed and started stays false.
            val required = options ?: return
            val active = checkNotNull(connection)
            previousReadOnly = active.isReadOnly
            previousIsolation = active.transactionIsolation
            required.readOnly()?.let {
                // Only settings that differ from the current ones are changed and flagged, so
                // release restores just those.
                if (it != previousReadOnly) {
                    readOnlyChanged = true
                    active.isReadOnly = it
                }
            }
            required.isolation()?.let {
                if (it != previousIsolation) {
                    isolationChanged = true
                    active.transactionIsolation = it
                }
            }
            started = true
            // Auto-commit is switched off last, only after both settings have been applied.
            active.autoCommit = false
        }

        fun commit() {
            if (options == null) return
            commitAttempted = true
            checkNotNull(connection).commit()
            committed = true
        }

        fun fail(error: Throwable) {
            failure = error
            // A commit that threw is still rolled back, because committed is set only after commit
            // returns.
            if (started && !committed) {
                capture {
                    checkNotNull(connection).rollback()
                    rolledBack = true
                }
            }
        }

        fun release() {
            val active = connection ?: return
            // If a transaction started but was neither committed nor rolled back, the connection's
            // state is unknown. Its settings are then left alone and the connection is aborted.
            val safeToRestore = !started || committed || rolledBack
            var restoreFailed = false
            if (safeToRestore) {
                if (!capture { if (started) active.autoCommit = true }) restoreFailed = true
                if (!capture { if (isolationChanged) active.transactionIsolation = previousIsolation }) {
                    restoreFailed = true
                }
                if (!capture { if (readOnlyChanged) active.isReadOnly = previousReadOnly }) {
                    restoreFailed = true
                }
            }
            // A connection whose settings could not be restored is aborted instead of being reused.
            if (!safeToRestore || restoreFailed) capture { active.abort { it.run() } }
            capture { active.close() }
        }

        fun throwFailure() {
            val original = failure ?: return
            if (options == null) {
                throw StorageException("JDBC work failed; no automatic retry", original)
            }
            // The checks run in order. A commit that threw and was then rolled back reports
            // UNKNOWN, because commitAttempted is tested before rolledBack.
            val outcome = when {
                committed -> JdbcTransactionException.Outcome.COMMITTED
                commitAttempted -> JdbcTransactionException.Outcome.UNKNOWN
                rolledBack -> JdbcTransactionException.Outcome.ROLLED_BACK
                !started -> JdbcTransactionException.Outcome.NOT_STARTED
                else -> JdbcTransactionException.Outcome.UNKNOWN
            }
            throw JdbcTransactionException(outcome, original)
        }

        private fun capture(operation: () -> Unit): Boolean = try {
            operation()
            true
        } catch (error: Throwable) {
            val original = failure
            // The first failure stays primary and later ones are added to it as suppressed. The
            // same instance is skipped because a throwable cannot suppress itself.
            if (original == null) failure = error else if (original !== error) original.addSuppressed(error)
            false
        }
    }

    companion object {
        @JvmStatic
        fun open(
            source: DataSource,
            parallelism: Int,
            queueCapacity: Int,
            migrations: SqlMigrationEngine,
            targetVersion: Int,
        ): CompletionStage<JdbcExecutor> {
            require(targetVersion >= 0) { "targetVersion must not be negative" }
            val created = JdbcExecutor(source, parallelism, queueCapacity)
            val result = CompletableFuture<JdbcExecutor>()
            created.initialize(migrations, targetVersion).whenComplete { _, failure ->
                if (failure != null) {
                    // The failure is delivered only after the pool has terminated, so callers
                    // never see the error while the executor is still running.
                    created.closeAsync().whenComplete { _, _ -> result.completeExceptionally(failure) }
                } else if (!result.complete(created)) {
                    created.closeAsync()
                }
            }
            return result
        }
    }
}
