package me.dratavel.klib.scope

/** A resource that releases what it holds when disposed. */
fun interface Disposable {
    fun dispose()
}
