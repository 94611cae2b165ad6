/*
 * Reads and writes tag values through the item meta's persistent data container, copying the meta
 * out and setting it back for each change; reads on a stack without meta give null or false
 * instead of failing.
 */
package me.dratavel.klib.item

import org.bukkit.NamespacedKey
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.ItemMeta

/** Tag values kept in the item meta's persistent data container. */
internal class PdcItemTagBridgeState {
    /**
     * Air and stacks without meta cannot hold tags, so this is false for them.
     */
    fun supports(item: ItemStack?): Boolean = !InventoryItems.isAir(item) && item!!.itemMeta != null

    fun <T> get(item: ItemStack, key: TagKey<T>): T? =
        item.itemMeta?.persistentDataContainer?.get(key.namespaced(), key.dataType)

    fun <T> set(item: ItemStack, key: TagKey<T>, value: T) = edit(item) { it.persistentDataContainer.set(key.namespaced(), key.dataType, value) }

    fun has(item: ItemStack, key: TagKey<*>): Boolean =
        item.itemMeta?.persistentDataContainer?.has(key.namespaced(), key.dataType) ?: false

    fun remove(item: ItemStack, key: TagKey<*>) = edit(item) { it.persistentDataContainer.remove(key.namespaced()) }

    private fun edit(item: ItemStack, change: (ItemMeta) -> Unit) {
        // A stack without meta fails with IllegalArgumentException rather than dropping the
        // change.
        val meta = requireNotNull(item.itemMeta) { "${item.type} cannot hold tags" }
        change(meta)
        item.setItemMeta(meta)
    }

    private fun TagKey<*>.namespaced() = NamespacedKey(namespace, key)

    companion object {
        /** Whether the running server has persistent data containers. */
        @JvmStatic
        fun isServerSupported(): Boolean = try {
            // Passing false loads the class without initialising it; only whether the server's
            // class loader can find it matters.
            Class.forName("org.bukkit.persistence.PersistentDataContainer", false, ItemStack::class.java.classLoader)
            true
        } catch (missing: ClassNotFoundException) {
            false
        }
    }
}
