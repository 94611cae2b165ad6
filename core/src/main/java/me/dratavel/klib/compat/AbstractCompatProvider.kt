package me.dratavel.klib.compat

/** A version compat provider: its id, the version it starts at, and its capability bridges. */
abstract class AbstractCompatProvider(
    private val id: String,
    version: String,
    capabilities: Map<Capability<*>, Any>,
) {
    private val version = ServerVersion.parse(version)
    private val capabilities = capabilities.toMap()

    fun id(): String = id

    fun version(): ServerVersion = version

    abstract fun supports(serverVersion: ServerVersion): Boolean

    /** The bridge registered for [capability], or null when this provider has none. */
    fun <T> capability(capability: Capability<T>): T? = capabilities[capability]?.let(capability.type::cast)
}
