package me.dratavel.klib.item

import java.util.UUID
import org.bukkit.OfflinePlayer
import org.bukkit.enchantments.Enchantment
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack

/**
 * DSL scope for building and editing ItemStacks with property access.
 * 用于构建和编辑物品的 DSL 作用域，支持属性访问。
 */
@ItemDsl
class ItemScope(
    private val builder: ItemBuilder
) {
    /**
     * Gets/sets the amount of the item stack.
     * 获取/设置物品数量。
     */
    var amount: Int
        get() = builder.build().amount
        set(value) { builder.amount(value) }

    /**
     * Gets/sets the display name of the item.
     * 获取/设置物品的显示名称。
     */
    var name: String
        get() = builder.build().itemMeta?.displayName ?: ""
        set(value) { builder.name(value) }

    /**
     * Gets/sets the lore of the item.
     * 获取/设置物品的描述。
     */
    var lore: List<String>
        get() = builder.build().itemMeta?.lore?.toList() ?: emptyList()
        set(value) { builder.lore(value) }

    /**
     * Gets/sets the custom model data.
     * 获取/设置自定义模型数据。
     */
    var customModelData: Int?
        get() = Items.customModelData(builder.build())
        set(value) { builder.customModelData(value) }

    /**
     * Gets/sets whether the item is unbreakable.
     * 获取/设置物品是否不可破坏。
     */
    var unbreakable: Boolean
        get() = builder.build().itemMeta?.isUnbreakable ?: false
        set(value) { builder.unbreakable(value) }

    /**
     * Adds an enchantment to this item.
     * 为此物品添加附魔。
     *
     * Example:
     * ```kotlin
     * item(Material.DIAMOND_SWORD) {
     *     enchant(Enchantment.SHARPNESS, 5)
     *     enchant(Enchantment.UNBREAKING, 3)
     * }
     * ```
     */
    fun enchant(enchantment: Enchantment, level: Int) {
        // Each call forwards straight to the shared builder. The property getters above call
        // builder.build() on every read, so reading name or lore in a loop builds a full stack
        // each time.
        builder.enchant(enchantment, level)
    }

    /**
     * Adds ItemFlags to this item.
     * 为此物品添加物品标志。
     */
    fun flags(vararg flags: ItemFlag) {
        // The spread passes each flag through, and a call with no flags forwards an empty array.
        builder.flags(*flags)
    }

    /**
     * Enables or disables the glow effect.
     * 启用或禁用发光效果。
     */
    fun glow(value: Boolean = true) {
        // Passing false turns the effect off, so this one call can both set and clear it.
        builder.glow(value)
    }

    /**
     * Sets the owner of a player head (skull).
     * 设置玩家头颅的所有者。
     */
    fun skullOwner(owner: OfflinePlayer) {
        builder.skullOwner(owner)
    }

    /**
     * Sets the owner of a player head (skull) by UUID.
     * 通过 UUID 设置玩家头颅的所有者。
     */
    fun skullOwner(owner: UUID) {
        builder.skullOwner(owner)
    }

    /**
     * Appends lines to the existing lore.
     * 向现有描述追加行。
     */
    fun appendLore(vararg lines: String) {
        // This adds lines after the current ones, while assigning lore replaces the whole list.
        builder.appendLore(*lines)
    }

    /**
     * Gets a value from this item using the specified TagKey.
     * 使用指定的 TagKey 从物品获取值。
     *
     * Example:
     * ```kotlin
     * val ownerKey: TagKey<String> = ...
     * val owner = get(ownerKey)
     * if (owner != null) {
     *     player.sendMessage("Owned by: $owner")
     * }
     * ```
     */
    fun <T> get(key: TagKey<T>): T? = builder.tag(key)

    /**
     * Sets a value on this item using the specified TagKey.
     * 使用指定的 TagKey 在物品上设置值。
     *
     * Example:
     * ```kotlin
     * val ownerKey: TagKey<String> = ...
     * set(ownerKey, player.name)
     * ```
     */
    fun <T : Any> set(key: TagKey<T>, value: T) {
        // The tag is written into the builder, so it appears on the stack returned by item() or
        // editItem.
        builder.tag(key, value)
    }

    /**
     * Removes a tag from this item using the specified TagKey.
     * 使用指定的 TagKey 从物品移除标签。
     *
     * Example:
     * ```kotlin
     * val ownerKey: TagKey<String> = ...
     * removeTag(ownerKey)
     * ```
     */
    fun removeTag(key: TagKey<*>) {
        builder.removeTag(key)
    }

    /**
     * Builds the final ItemStack.
     * 构建最终的 ItemStack。
     */
    internal fun build(): ItemStack = builder.build()
}
