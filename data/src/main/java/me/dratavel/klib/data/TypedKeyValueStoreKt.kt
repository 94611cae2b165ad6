@file:JvmName("TypedKeyValueStoreKt")

package me.dratavel.klib.data

import kotlinx.coroutines.future.await

import me.dratavel.klib.data.cache.DataCodec

fun <T : Any> StorageSession.typed(namespace: String, codec: DataCodec<T>): TypedKeyValueStore<T> =
    TypedKeyValueStore(this, namespace, codec)

/**
 * A missing key gives null; because T is non-null, null only means absent.
 */
suspend fun <T : Any> TypedKeyValueStore<T>.getAwait(key: String): T? =
    get(key).await().orElse(null)

suspend fun <T : Any> TypedKeyValueStore<T>.putAwait(key: String, value: T) {
    put(key, value).await()
}

suspend fun <T : Any> TypedKeyValueStore<T>.deleteAwait(key: String) {
    delete(key).await()
}

suspend fun <T : Any> TypedKeyValueStore<T>.entriesAwait(): Map<String, T> =
    entries().await()

/**
 * The block is not suspending, so it cannot await inside the transaction; the caller suspends
 * until the transaction stage completes.
 */
suspend fun <T : Any, R> TypedKeyValueStore<T>.transaction(block: (TypedKeyValueView<T>) -> R): R =
    transactionAsync { view -> block(view) }.await()
