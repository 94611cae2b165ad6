/*
 * Parses the single command-line argument as a server version, picks the first of two providers
 * that supports it, and prints that provider's id, its starting version and each capability
 * bridge's answer.
 */
package me.dratavel.klib.examples

import me.dratavel.klib.compat.Capabilities
import me.dratavel.klib.compat.ServerVersion
import me.dratavel.klib.compat.v1_12.V1_12CompatImplementation
import me.dratavel.klib.compat.v1_21.V1_21CompatImplementation

/** Prints the compat provider that serves the server version named on the command line. */
fun main(args: Array<String>) {
    val version = ServerVersion.parse(args.singleOrNull() ?: error("usage: CompatExample <server version>"))
    // List order decides: when both providers support a version, the one listed first is used.
    val provider = listOf(V1_12CompatImplementation(), V1_21CompatImplementation()).firstOrNull { it.supports(version) }
    if (provider == null) {
        println("No provider serves $version")
        return
    }
    println("${provider.id()} (from ${provider.version()}) serves $version")
    // A provider with no bridge for a capability prints null, because capability returns null and
    // the safe call stops there.
    println("  text components: ${provider.capability(Capabilities.TEXT)?.supportsComponents()}")
    println("  nbt data components: ${provider.capability(Capabilities.NBT)?.usesDataComponents()}")
    println("  material legacy data: ${provider.capability(Capabilities.MATERIAL)?.usesLegacyData()}")
    println("  inventory views: ${provider.capability(Capabilities.INVENTORY)?.hasInventoryViews()}")
    println("  sidebar: ${provider.capability(Capabilities.SIDEBAR)?.javaClass?.simpleName}")
}
