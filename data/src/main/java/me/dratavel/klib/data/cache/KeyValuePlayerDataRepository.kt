/*
 * Keeps one value per player under a single StorageSession namespace, keyed by the player's UUID
 * string, encoding on save and decoding on load, with the defaults supplier used when nothing is
 * stored.
 */
package me.dratavel.klib.data.cache

import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.function.Supplier

import me.dratavel.klib.data.StorageSession

class KeyValuePlayerDataRepository<T>(
    private val session: StorageSession,
    namespace: String?,
    private val codec: DataCodec<T>,
    private val defaults: Supplier<T>,
) : PlayerDataRepository<T> {
    private val namespace: String

    init {
        // Null and empty namespaces are both rejected.
        require(!namespace.isNullOrEmpty()) { "namespace must not be empty" }
        this.namespace = namespace
    }

    override fun load(playerId: UUID): CompletionStage<T> {
        return session.get(namespace, playerId.toString())
            .thenApply { stored -> stored.map(codec::decode).orElseGet(defaults) }
    }

    override fun save(playerId: UUID, value: T): CompletionStage<Void?> {
        // Encoding runs synchronously before the asynchronous put starts.
        val snapshot = codec.encode(value)
        return session.put(namespace, playerId.toString(), snapshot)
    }
}
