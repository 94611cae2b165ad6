package me.dratavel.klib.scope

import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits for the stage. Unlike `await()`, cancelling the waiting coroutine leaves the stage alone,
 * so a shared stage is never cancelled by one of its waiters.
 */
suspend fun <T> CompletionStage<T>.observeOperation(): T = suspendCancellableCoroutine { continuation ->
    whenComplete { value, failure ->
        if (failure == null) {
            continuation.resume(value)
        } else {
            continuation.resumeWithException((failure as? CompletionException)?.cause ?: failure)
        }
    }
}
