package me.dratavel.klib.compat

/** Names one kind of version-specific bridge; [type] is the bridge type a provider hands back. */
class Capability<T>(val name: String, val type: Class<T>) {
    override fun toString(): String = name
}
