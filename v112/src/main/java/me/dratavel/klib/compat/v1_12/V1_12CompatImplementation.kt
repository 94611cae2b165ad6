/*
 * Declares a compatibility provider for 1.12.2-era servers that passes its id, version string and
 * capability bridges to the base class, with the bridge map built each time an instance is
 * constructed.
 */
package me.dratavel.klib.compat.v1_12

import me.dratavel.klib.compat.AbstractCompatProvider
import me.dratavel.klib.compat.Capabilities
import me.dratavel.klib.compat.Capability
import me.dratavel.klib.compat.InventoryBridge
import me.dratavel.klib.compat.MaterialBridge
import me.dratavel.klib.compat.NbtBridge
import me.dratavel.klib.compat.ServerVersion
import me.dratavel.klib.compat.TextBridge

class V1_12CompatImplementation : AbstractCompatProvider(
    id = ID,
    version = SERVER_VERSION,
    capabilities = bridges(),
) {
    override fun supports(serverVersion: ServerVersion): Boolean {
        // The lower bound is inclusive and 1.20.0 is exclusive, so 1.19.x matches but 1.20.0 does
        // not.
        return serverVersion >= version() && serverVersion < ServerVersion.of(1, 20, 0)
    }

    companion object {
        const val ID = "compat-v1_12"
        const val SERVER_VERSION = "1.12.2"

        /**
         * Of the lambda bridges, only the material bridge returns true.
         */
        private fun bridges(): Map<Capability<*>, Any> = mapOf(
            Capabilities.TEXT to TextBridge { false },
            Capabilities.NBT to NbtBridge { false },
            Capabilities.MATERIAL to MaterialBridge { true },
            Capabilities.INVENTORY to InventoryBridge { false },
            Capabilities.SIDEBAR to V1_12SidebarBridge(),
        )
    }
}
