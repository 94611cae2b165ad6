package me.dratavel.klib.compat

/** Whether the server's text API takes components rather than legacy strings. */
fun interface TextBridge {
    fun supportsComponents(): Boolean
}

/** Whether item data lives in data components rather than a root NBT tag. */
fun interface NbtBridge {
    fun usesDataComponents(): Boolean
}

/** Whether materials still carry legacy numeric data values. */
fun interface MaterialBridge {
    fun usesLegacyData(): Boolean
}

/** Whether inventory views are exposed as their own API type. */
fun interface InventoryBridge {
    fun hasInventoryViews(): Boolean
}
