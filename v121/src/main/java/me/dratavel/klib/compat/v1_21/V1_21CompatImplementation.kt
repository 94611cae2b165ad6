/*
 * Declares the compatibility provider for 1.21-line servers: it hands the base class an id, a
 * version string and a fixed map of capability bridges, and limits which server versions it
 * claims.
 */
package me.dratavel.klib.compat.v1_21

import me.dratavel.klib.compat.AbstractCompatProvider
import me.dratavel.klib.compat.Capabilities
import me.dratavel.klib.compat.Capability
import me.dratavel.klib.compat.InventoryBridge
import me.dratavel.klib.compat.MaterialBridge
import me.dratavel.klib.compat.NbtBridge
import me.dratavel.klib.compat.ServerVersion
import me.dratavel.klib.compat.TextBridge

public class V1_21CompatImplementation : AbstractCompatProvider(
    ID,
    SERVER_VERSION,
    bridges(),
) {
    override fun supports(serverVersion: ServerVersion): Boolean {
        // The range is half-open, from version() up to but not including 26.2.0, so 26.1.9 is
        // accepted and 26.2.0 is rejected.
        return serverVersion >= version() && serverVersion < ServerVersion.of(26, 2, 0)
    }

    public companion object {
        public const val ID: String = "compat-v1_21"
        public const val SERVER_VERSION: String = "1.21"

        /**
         * This sits in the companion because it is evaluated as a superclass constructor argument,
         * before any instance exists.
         */
        private fun bridges(): Map<Capability<*>, Any> = mapOf(
            Capabilities.TEXT to TextBridge { true },
            Capabilities.NBT to NbtBridge { true },
            Capabilities.MATERIAL to MaterialBridge { false },
            Capabilities.INVENTORY to InventoryBridge { true },
            Capabilities.SIDEBAR to V1_21SidebarBridge(),
        )
    }
}
