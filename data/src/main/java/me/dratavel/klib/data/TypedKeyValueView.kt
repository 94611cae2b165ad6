package me.dratavel.klib.data

import java.util.Optional

import me.dratavel.klib.data.cache.DataCodec

/**
 * Transaction-local typed key-value view using DataCodec for serialization.
 *
 * Only valid inside the transaction callback, on the thread that created it.
 * Once finished, or when used from another thread, any access throws IllegalStateException.
 */
class TypedKeyValueView<T : Any>(
    private val store: KeyValueStore,
    private val namespace: String,
    private val codec: DataCodec<T>,
) {
    /**
     * The thread that constructs the view is its only permitted user, and it can never be handed
     * to another thread.
     */
    private val owner: Thread = Thread.currentThread()
    private var active: Boolean = true

    private fun checkActive() {
        check(active && owner == Thread.currentThread()) {
            "Typed KV view is only valid inside its transaction callback"
        }
    }

    fun get(key: String): Optional<T> {
        checkActive()
        // Decode from a copy so the codec cannot alter the stored bytes
        return store.get(namespace, key).map { requireNotNull(codec.decode(it.clone())) }
    }

    fun put(key: String, value: T) {
        checkActive()
        // The store gets its own copy, so later changes to the codec's returned array cannot reach
        // stored data; a null encoding throws IllegalArgumentException.
        store.put(namespace, key, requireNotNull(codec.encode(value)).clone())
    }

    fun delete(key: String) {
        checkActive()
        store.delete(namespace, key)
    }

    // Marks the view as inactive
    internal fun finish() {
        active = false
    }
}
