/*
 * Keeps tags in the item's native root compound: each access reads the whole map, each change
 * writes the whole map back, and entries are keyed by the tag key's text.
 */
package me.dratavel.klib.item

import me.dratavel.klib.item.tag.NativeItemTags
import org.bukkit.inventory.ItemStack

/** Tag values kept in the item's native root compound, each under `namespace:key`. */
internal class LegacyNbtItemTagBridgeState {
    fun supports(): Boolean = NativeItemTags.supports()

    fun <T> get(item: ItemStack, key: TagKey<T>): T? = NativeItemTags.read(item)[key.toString()]?.let(key.fromNbt)

    fun <T> set(item: ItemStack, key: TagKey<T>, value: T) =
        NativeItemTags.write(item, NativeItemTags.read(item).put(key.toString(), key.toNbt(value)))

    fun has(item: ItemStack, key: TagKey<*>): Boolean = key.toString() in NativeItemTags.read(item)

    fun remove(item: ItemStack, key: TagKey<*>) {
        val tags = NativeItemTags.read(item)
        // The map is written back only when the key was there, so removing a missing tag leaves
        // the item alone.
        if (tags.remove(key.toString()) != null) NativeItemTags.write(item, tags)
    }
}
