/*
 * Stores typed values under one namespace of a storage session by turning them into bytes and back
 * with a DataCodec. The asynchronous methods return CompletionStage, and the suspend extensions
 * await those same calls. Byte arrays are copied on the way in and out, so neither caller nor
 * codec shares buffers with the session. A codec that yields null when encoding or decoding makes
 * the operation fail.
 */
package me.dratavel.klib.data

import java.util.Collections
import java.util.Optional
import java.util.concurrent.CompletionStage
import java.util.function.Function
import kotlinx.coroutines.future.await

import me.dratavel.klib.data.cache.DataCodec

class TypedKeyValueStore<T : Any>(
    private val session: StorageSession,
    private val namespace: String,
    private val codec: DataCodec<T>,
) {
    init {
        require(namespace.isNotBlank()) { "namespace must not be blank" }
    }

    fun get(key: String): CompletionStage<Optional<T>> =
        session.get(namespace, key).thenApply { stored -> stored.map(::decode) }

    fun put(key: String, value: T): CompletionStage<Void?> =
        session.put(namespace, key, requireNotNull(codec.encode(value)).copyOf())

    fun delete(key: String): CompletionStage<Void?> =
        session.delete(namespace, key)

    fun entries(): CompletionStage<Map<String, T>> =
        session.entries(namespace).thenApply { stored ->
            Collections.unmodifiableMap(stored.mapValues { (_, bytes) -> decode(bytes) })
        }

    fun <R> transactionAsync(action: Function<in TypedKeyValueView<T>, out R>): CompletionStage<R> =
        session.transaction { tx ->
            val view = TypedKeyValueView(tx, namespace, codec)
            try {
                action.apply(view)
            } finally {
                // finish runs after the action even when the action throws, so the view is closed
                // before the transaction's result is produced.
                view.finish()
            }
        }

    private fun decode(bytes: ByteArray): T =
        codec.decode(bytes.copyOf()) ?: throw IllegalArgumentException("codec decoded a null stored value")
}

fun <T : Any> StorageSession.typed(namespace: String, codec: DataCodec<T>): TypedKeyValueStore<T> =
    TypedKeyValueStore(this, namespace, codec)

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

suspend fun <T : Any, R> TypedKeyValueStore<T>.transaction(block: (TypedKeyValueView<T>) -> R): R =
    transactionAsync { view -> block(view) }.await()
