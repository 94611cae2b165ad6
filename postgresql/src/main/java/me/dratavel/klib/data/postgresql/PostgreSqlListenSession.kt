/*
 * Keeps a PostgreSQL LISTEN subscription alive on two daemon threads. The receiver connects,
 * issues LISTEN for each channel, polls the driver for notifications and reconnects with backoff
 * on retryable SQL errors. The dispatcher drains a bounded queue and calls the listener. Every
 * event goes through offer, which refuses events once stopping is set. The first stop call records
 * the failure and starts a close thread. That thread closes the connection, joins both workers and
 * then completes the subscribed and terminated futures.
 */
package me.dratavel.klib.data.postgresql

import java.sql.Connection
import java.sql.SQLException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import me.dratavel.klib.data.StorageException
import me.dratavel.klib.scope.Disposable

import org.postgresql.PGConnection

public class PostgreSqlListenSession(
    private val connect: () -> Connection,
    private val channels: Set<String>,
    private val options: PostgreSqlListenOptions,
    private val listener: PostgreSqlNotificationListener,
) : Disposable, AutoCloseable {
    /**
     * Guards failure, reaping and the stopping check in offer, so no event is queued after stop
     * has run.
     */
    private val lock = Any()
    private val queue = ArrayBlockingQueue<Event>(options.queueCapacity)
    private val subscribed = CompletableFuture<Void?>()
    private val terminated = CompletableFuture<Void?>()
    @Volatile private var stopping = false
    @Volatile private var receiverDone = false
    @Volatile private var connection: Connection? = null
    /**
     * Holds the first error passed to stop; later distinct errors are attached to it as
     * suppressed.
     */
    private var failure: Throwable? = null
    /**
     * Set by the first stop call so that only one close thread is ever started.
     */
    private var reaping = false
    /**
     * Makes thread names unique per session.
     */
    private val id = IDS.incrementAndGet()
    private val receiver = Thread(::receive, "klib-pg-listen-$id-receive").apply { isDaemon = true }
    private val dispatcher = Thread(::dispatch, "klib-pg-listen-$id-dispatch").apply { isDaemon = true }

    internal fun start() {
        dispatcher.start()
        receiver.start()
    }

    /**
     * thenApply returns a dependent stage, so callers cannot complete the internal subscribed
     * future.
     */
    fun ready(): CompletionStage<Void?> = subscribed.thenApply { null }
    fun completion(): CompletionStage<Void?> = closeView()

    fun closeAsync(): CompletionStage<Void?> {
        stop(null)
        return closeView()
    }

    override fun close() = dispose()

    /**
     * Shutdown is requested before the session-thread check, so a callback that calls dispose
     * still stops the session before the exception is thrown.
     */
    override fun dispose() {
        val completion = closeAsync()
        if (isSessionThread()) {
            throw IllegalStateException("Do not wait for LISTEN close inside its callback; use closeAsync and return")
        }
        try {
            // Waits at most closeTimeout; a timeout or a failed completion both surface as
            // StorageException.
            completion.toCompletableFuture().get(options.closeTimeout.toMillis(), TimeUnit.MILLISECONDS)
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            throw StorageException("Interrupted while draining LISTEN; resources may still be active", interrupted)
        } catch (error: Exception) {
            throw StorageException("LISTEN close did not complete successfully; inspect completion", error)
        }
    }

    /**
     * retries counts consecutive failed attempts, and generation counts successful subscriptions.
     * After one reconnect, onListening receives 2.
     */
    private fun receive() {
        var retries = 0
        var generation = 0L
        try {
            while (!stopping) {
                try {
                    val connection = connect()
                    // Published so the close thread can close this connection and unblock a
                    // pending poll.
                    this.connection = connection
                    try {
                        // Stop may have happened while connect was running.
                        if (stopping) return
                        connection.autoCommit = true
                        connection.createStatement().use { statement ->
                            statement.queryTimeout = ((options.connectTimeout.toMillis() + 999L) / 1000L).toInt()
                            val limit = statement.executeQuery("SHOW max_identifier_length").use {
                                it.next()
                                it.getInt(1)
                            }
                            // This require throws IllegalArgumentException rather than
                            // SQLException, so the catch below stops the session without retrying.
                            require(channels.all { it.toByteArray(Charsets.UTF_8).size <= limit }) {
                                "LISTEN channel exceeds server identifier length"
                            }
                            // Embedded quotes are doubled, so a"b becomes LISTEN "a""b".
                            channels.forEach { statement.execute("LISTEN \"" + it.replace("\"", "\"\"") + "\"") }
                        }
                        if (stopping) return
                        generation += 1
                        if (!offer(Event.Listening(generation))) return
                        subscribed.complete(null)
                        val pg = connection.unwrap(PGConnection::class.java)
                        while (!stopping) {
                            // Blocks for up to pollTimeout; the result may be null when nothing
                            // arrived.
                            val notifications = pg.getNotifications(options.pollTimeout.toMillis().toInt())
                            if (stopping) break
                            // Any completed poll proves the connection works, so the backoff
                            // counter starts over.
                            retries = 0
                            if (notifications != null) {
                                for (notification in notifications) {
                                    if (!offer(Event.Notification(
                                            PostgreSqlNotification(notification.name, notification.parameter, notification.pid)
                                        ))
                                    ) break
                                }
                            }
                        }
                    } finally {
                        // An error while closing is recorded as a session failure.
                        try { connection.close() } catch (cleanup: Throwable) { stop(cleanup) }
                        this.connection = null
                    }
                } catch (error: Throwable) {
                    // Errors raised while stopping, such as a poll interrupted by the close
                    // thread, are not reported.
                    if (stopping) return
                    if (error is SQLException && !terminal(error) && retries < options.reconnectAttempts) {
                        if (!offer(Event.Failure(error))) return
                        // Exponential backoff capped at maxBackoff without overflowing.
                        val multiplier = 1L shl minOf(retries, 30)
                        val initial = options.initialBackoff.toMillis()
                        val maximum = options.maxBackoff.toMillis()
                        // Dividing maximum instead of multiplying initial avoids overflow. With
                        // initial 100 and maximum 5000, retries 3 gives 5000/8 = 625 ≥ 100, so the
                        // delay is 800; retries 6 gives 5000/64 = 78 < 100, so the delay is 5000.
                        val delay = if (initial > maximum / multiplier) maximum else initial * multiplier
                        retries += 1
                        try {
                            Thread.sleep(delay)
                        } catch (interrupted: InterruptedException) {
                            if (!stopping) stop(interrupted)
                        }
                        continue
                    }
                    stop(error)
                    return
                }
            }
        } finally {
            // Lets the dispatcher exit once the queue is drained, and makes sure a close thread
            // exists even when the loop ends normally.
            receiverDone = true
            stop(null)
        }
    }

    private fun dispatch() {
        try {
            // The 100 ms poll bounds how long the dispatcher takes to notice receiverDone.
            while (!receiverDone || queue.isNotEmpty()) {
                val event = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                try {
                    when (event) {
                        is Event.Listening -> listener.onListening(event.generation)
                        is Event.Notification -> listener.onNotification(event.value)
                        is Event.Failure -> listener.onFailure(event.error, false)
                    }
                } catch (error: Throwable) {
                    // A throwing callback ends the session, but the remaining queued events are
                    // still delivered.
                    stop(error)
                }
            }
            val terminal = synchronized(lock) { failure }
            if (terminal != null) {
                try {
                    // The final terminal report, flagged true, comes after all queued events.
                    listener.onFailure(terminal, true)
                } catch (error: Throwable) {
                    synchronized(lock) { if (error !== terminal) terminal.addSuppressed(error) }
                }
            }
        } catch (error: Throwable) {
            stop(error)
        }
    }

    /**
     * A full queue stops the session rather than blocking the receiver on a slow listener.
     */
    private fun offer(event: Event): Boolean = synchronized(lock) {
        if (stopping) return false
        if (queue.offer(event)) return true
        stop(RejectedExecutionException("LISTEN notification queue is full"))
        false
    }

    private fun stop(error: Throwable?) {
        synchronized(lock) {
            if (error != null) {
                if (failure == null) failure = error else if (failure !== error) failure!!.addSuppressed(error)
            }
            stopping = true
            if (!reaping) {
                reaping = true
                Thread({
                    // Closing the connection unblocks a receiver waiting in getNotifications.
                    try { connection?.close() } catch (cleanup: Throwable) { stop(cleanup) }
                    receiver.join()
                    dispatcher.join()
                    val cause = synchronized(lock) { failure }
                    // Has no effect if the subscription already succeeded.
                    subscribed.completeExceptionally(cause ?: CancellationException("LISTEN closed before subscribing"))
                    if (cause == null) {
                        terminated.complete(null)
                    } else {
                        terminated.completeExceptionally(cause)
                    }
                }, "klib-pg-listen-$id-close").apply {
                    isDaemon = true
                    start()
                }
            }
        }
        // Wakes a receiver sleeping in backoff; the receiver never interrupts itself.
        if (Thread.currentThread() !== receiver) receiver.interrupt()
    }

    private fun isSessionThread(): Boolean = Thread.currentThread() === dispatcher || Thread.currentThread() === receiver

    private fun closeView(): CompletableFuture<Void?> {
        // Each call returns a fresh future, so callers cannot complete terminated. A blocking wait
        // from a session thread would deadlock, because the close thread joins both of those
        // threads.
        val view = object : CompletableFuture<Void?>() {
            private fun checkWait() {
                if (!isDone && this@PostgreSqlListenSession.isSessionThread()) {
                    throw IllegalStateException("A LISTEN callback cannot wait for its own close")
                }
            }

            override fun join(): Void? {
                checkWait()
                return super.join()
            }

            override fun get(): Void? {
                checkWait()
                return super.get()
            }

            override fun get(timeout: Long, unit: TimeUnit): Void? {
                checkWait()
                return super.get(timeout, unit)
            }
        }
        terminated.whenComplete { _, error ->
            if (error == null) {
                view.complete(null)
            } else {
                view.completeExceptionally(error)
            }
        }
        return view
    }

    // SQL state classes where reconnecting cannot help: authorization, catalog, syntax/access rule, unsupported feature.
    private fun terminal(error: SQLException): Boolean = error.sqlState?.let {
        it.startsWith("28") || it.startsWith("3D") || it.startsWith("42") || it.startsWith("0A")
    } ?: false

    /**
     * Queue entries carrying the three kinds of listener call in arrival order.
     */
    private sealed class Event {
        class Listening(val generation: Long) : Event()
        class Notification(val value: PostgreSqlNotification) : Event()
        class Failure(val error: Throwable) : Event()
    }

    companion object {
        private val IDS = AtomicLong()
    }
}
