package me.dratavel.klib.data

import java.util.Optional

/** Synchronous namespaced byte storage, as seen inside a transaction. */
interface KeyValueStore {
    fun get(namespace: String, key: String): Optional<ByteArray>

    fun put(namespace: String, key: String, value: ByteArray)

    fun delete(namespace: String, key: String)
}
