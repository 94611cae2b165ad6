package me.dratavel.klib.data

/** A transaction's store plus the named schema versions that migrations advance. */
interface TransactionContext : KeyValueStore {
    /** The stored version of [name], 0 when none is stored. */
    fun schemaVersion(name: String): Int

    /** Stores [newVersion] only when the stored version is still [expected]. */
    fun compareAndSetSchemaVersion(name: String, expected: Int, newVersion: Int): Boolean
}
