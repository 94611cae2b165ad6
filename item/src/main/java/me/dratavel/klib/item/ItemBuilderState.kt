/*
 * Holds a private clone of the base stack and applies each setting to it at once; build returns a
 * further clone, so neither the base stack nor stacks built earlier change with later settings.
 * Meta changes all go through one helper that reads the meta, edits it and writes it back, while
 * tag changes go straight to the tag key on the held stack.
 */
package me.dratavel.klib.item

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.OfflinePlayer
import org.bukkit.enchantments.Enchantment
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta

/** The settings behind an [ItemBuilder], applied to its own copy of the base stack. */
internal class ItemBuilderState(base: ItemStack) {
    private val item = base.clone()

    fun amount(amount: Int) {
        item.amount = amount
    }

    fun name(name: String) = meta { it.setDisplayName(colored(name)) }

    fun lore(vararg lines: String) = lore(lines.asList())

    fun lore(lines: List<String>) = meta { it.lore = lines.map(::colored) }

    /**
     * Existing lines are kept and new ones added after them; when the item has no lore yet, the
     * result is just the new lines.
     */
    fun appendLore(vararg lines: String) = meta { it.lore = (it.lore ?: emptyList()) + lines.map(::colored) }

    /**
     * Passing true lets levels go past the enchantment's normal maximum.
     */
    fun enchant(enchantment: Enchantment, level: Int) = meta { it.addEnchant(enchantment, level, true) }

    fun flags(vararg flags: ItemFlag) = meta { it.addItemFlags(*flags) }

    /** Null clears the custom model data. */
    fun customModelData(customModelData: Int?) = meta { it.setCustomModelData(customModelData) }

    fun unbreakable(unbreakable: Boolean) = meta { it.isUnbreakable = unbreakable }

    /** Glow is a hidden enchantment that no setting of this builder uses otherwise. */
    fun glow(glow: Boolean) = meta {
        // Any enchantment makes an item shimmer, and HIDE_ENCHANTS keeps the glow enchantment out
        // of the tooltip.
        if (glow) {
            it.addEnchant(GLOW, 1, true)
            it.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        } else {
            it.removeEnchant(GLOW)
            it.removeItemFlags(ItemFlag.HIDE_ENCHANTS)
        }
    }

    /**
     * Only player-head meta takes an owner; any other item throws IllegalStateException before its
     * meta is written back, so it stays unchanged.
     */
    fun skullOwner(player: OfflinePlayer) = meta {
        (it as? SkullMeta ?: throw IllegalStateException("${item.type} is not a player head")).setOwningPlayer(player)
    }

    fun skullOwner(uuid: UUID) = skullOwner(Bukkit.getOfflinePlayer(uuid))

    fun <T> tag(key: TagKey<T>, value: T) = key.set(item, value)

    fun <T> tag(key: TagKey<T>): T? = key.get(item)

    fun removeTag(key: TagKey<*>) = key.remove(item)

    fun build(): ItemStack = item.clone()

    /**
     * getItemMeta hands out a copy, so changes stick only after setItemMeta; a stack with no meta,
     * such as air, fails here.
     */
    private fun meta(change: (ItemMeta) -> Unit) {
        val meta = item.itemMeta ?: throw IllegalStateException("${item.type} has no item meta")
        change(meta)
        item.setItemMeta(meta)
    }

    /**
     * Turns & codes into the section-sign codes the client reads, so "&bShiny Gem" becomes a
     * colored name.
     */
    private fun colored(text: String): String = ChatColor.translateAlternateColorCodes('&', text)

    private companion object {
        val GLOW: Enchantment = Enchantment.LURE
    }
}
