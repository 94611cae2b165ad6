/*
 * Turns a storage provider's future-based API into suspend functions, each awaiting the future
 * that the matching call returns. withSession opens a session, runs a suspending block with it and
 * then always disposes it on the IO dispatcher, even under cancellation.
 */
package me.dratavel.klib.data

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

suspend fun StorageProvider.openAwait(): StorageSession = suspendCancellableCoroutine { continuation ->
    open().whenComplete { session, failure ->
        if (failure != null) {
            // A failure from open() reaches the caller as the exception thrown by openAwait.
            continuation.resumeWithException(failure)
        } else {
            // If the caller was cancelled before receiving the session, dispose it in the background
            continuation.resume(session!!) { _, acquired, context ->
                CoroutineScope(context.minusKey(Job) + Dispatchers.IO).launch {
                    acquired.dispose()
                }
            }
        }
    }
}

/**
 * An empty Optional becomes null, so a missing key reads as null.
 */
suspend fun StorageSession.getAwait(namespace: String, key: String): ByteArray? =
    get(namespace, key).await().orElse(null)

suspend fun StorageSession.putAwait(namespace: String, key: String, value: ByteArray) {
    put(namespace, key, value).await()
}

suspend fun StorageSession.deleteAwait(namespace: String, key: String) {
    delete(namespace, key).await()
}

suspend fun StorageSession.entriesAwait(namespace: String): Map<String, ByteArray> =
    entries(namespace).await()


/**
 * The block runs inside the session's transaction, and its result comes back once that future
 * completes.
 */
suspend fun <T> StorageSession.transactionAwait(block: (TransactionContext) -> T): T =
    transaction { block(it) }.await()

suspend fun <T> StorageProvider.withSession(block: suspend (StorageSession) -> T): T {
    val session = openAwait()
    var thrown: Throwable? = null
    val result = try {
        block(session)
    } catch (t: Throwable) {
        // Recorded so the finally block can decide whether a dispose error is thrown itself or
        // attached to this one.
        thrown = t
        throw t
    } finally {
        // Always dispose the session, even when cancelled; a dispose failure is thrown or attached as suppressed
        val disposeError = withContext(NonCancellable + Dispatchers.IO) {
            runCatching { session.dispose() }.exceptionOrNull()
        }
        if (disposeError != null && thrown == null) throw disposeError
        // The identity check is needed because Throwable.addSuppressed throws
        // IllegalArgumentException when given the same exception.
        if (disposeError != null && thrown !== disposeError) {
            thrown?.addSuppressed(disposeError)
        }
    }
    return result
}
