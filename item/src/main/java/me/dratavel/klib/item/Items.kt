package me.dratavel.klib.item

import org.bukkit.Material
import org.bukkit.inventory.ItemStack

/** Entry points for building new items and editing existing ones. */
object Items {
    @JvmStatic
    fun of(material: Material): ItemBuilder = ItemBuilder(ItemStack(material))

    /** Looks the material up by name, such as "DIAMOND_SWORD"; an unknown name fails. */
    @JvmStatic
    fun of(material: String): ItemBuilder =
        of(Material.matchMaterial(material) ?: throw IllegalArgumentException("Unknown material: $material"))

    /** Edits a copy of [item]; the built stack is the edited one. */
    @JvmStatic
    fun edit(item: ItemStack): ItemBuilder = ItemBuilder(item)

    @JvmStatic
    fun customModelData(item: ItemStack): Int? =
        item.itemMeta?.takeIf { it.hasCustomModelData() }?.customModelData
}
