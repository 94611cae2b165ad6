package me.dratavel.klib.data.cache

import java.util.UUID
import java.util.concurrent.CompletionStage

/** Loads and saves one value per player. */
interface PlayerDataRepository<T> {
    fun load(playerId: UUID): CompletionStage<T>

    fun save(playerId: UUID, value: T): CompletionStage<Void?>
}
