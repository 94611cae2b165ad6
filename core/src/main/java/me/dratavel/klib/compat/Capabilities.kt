/*
 * Holds one shared Capability key per bridge kind, so providers and callers use the same key
 * instances to register and look up a bridge.
 */
package me.dratavel.klib.compat

import me.dratavel.klib.compat.internal.ModernSidebarBridge

object Capabilities {
    @JvmField val TEXT = Capability("text", TextBridge::class.java)
    @JvmField val NBT = Capability("nbt", NbtBridge::class.java)
    @JvmField val MATERIAL = Capability("material", MaterialBridge::class.java)
    @JvmField val INVENTORY = Capability("inventory", InventoryBridge::class.java)
    @JvmField val SIDEBAR = Capability("sidebar", ModernSidebarBridge::class.java)
}
