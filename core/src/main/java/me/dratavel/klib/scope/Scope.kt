package me.dratavel.klib.scope

import java.util.Optional

/**
 * Hands out the capabilities its creator offers, by type, and owns what is installed into it:
 * disposing the scope disposes those, newest first.
 */
class Scope(vararg capabilities: Any) : Disposable {
    private val capabilities = capabilities.toList()
    private val installed = ArrayDeque<Disposable>()
    private var disposed = false

    fun <T : Any> findCapability(type: Class<T>): Optional<T> =
        Optional.ofNullable(capabilities.firstOrNull(type::isInstance)?.let(type::cast))

    @Synchronized
    fun <T : Disposable> install(resource: T): T {
        check(!disposed) { "Scope is disposed" }
        installed.addFirst(resource)
        return resource
    }

    /** Every installed resource is disposed even when one fails; the first failure is thrown. */
    override fun dispose() {
        val resources = synchronized(this) {
            disposed = true
            installed.toList().also { installed.clear() }
        }
        var failure: Throwable? = null
        for (resource in resources) {
            try {
                resource.dispose()
            } catch (error: Throwable) {
                failure?.addSuppressed(error) ?: run { failure = error }
            }
        }
        failure?.let { throw it }
    }
}
