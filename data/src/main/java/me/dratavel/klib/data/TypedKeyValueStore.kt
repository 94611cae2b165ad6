package me.dratavel.klib.data

import java.util.Collections
import java.util.Optional
import java.util.concurrent.CompletionStage
import java.util.function.Function

import me.dratavel.klib.data.cache.DataCodec

class TypedKeyValueStore<T : Any>(
    private val session: StorageSession,
    private val namespace: String,
    private val codec: DataCodec<T>,
) {
    init {
        // A blank namespace is rejected at construction.
        require(namespace.isNotBlank()) { "namespace must not be blank" }
    }

    fun get(key: String): CompletionStage<Optional<T>> =
        session.get(namespace, key).thenApply { stored -> stored.map(::decode) }

    /**
     * A null encoding fails here; the bytes are copied so later changes to the codec's array don't
     * reach storage.
     */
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
                // The view is finished even when the action throws.
                action.apply(view)
            } finally {
                view.finish()
            }
        }

    /**
     * Copies before decoding so the codec can't change the stored bytes; a null result is
     * rejected.
     */
    private fun decode(bytes: ByteArray): T =
        codec.decode(bytes.copyOf()) ?: throw IllegalArgumentException("codec decoded a null stored value")
}
