package me.dratavel.klib.data

import java.util.Optional
import java.util.concurrent.CompletionStage
import java.util.function.Function
import me.dratavel.klib.scope.Disposable

/** Asynchronous namespaced byte storage; [dispose] ends the session. */
interface StorageSession : Disposable {
    fun get(namespace: String, key: String): CompletionStage<Optional<ByteArray>>

    fun put(namespace: String, key: String, value: ByteArray): CompletionStage<Void?>

    fun delete(namespace: String, key: String): CompletionStage<Void?>

    fun entries(namespace: String): CompletionStage<Map<String, ByteArray>>

    /** Runs [work] synchronously on one thread inside a transaction that commits or rolls back whole. */
    fun <T> transaction(work: Function<TransactionContext, T>): CompletionStage<T>
}
