package me.dratavel.klib.data

import java.util.concurrent.CompletionStage

/** Opens sessions on one storage backend. */
interface StorageProvider {
    fun open(): CompletionStage<StorageSession>
}
