package me.dratavel.klib.item

import org.bukkit.Material
import org.bukkit.inventory.ItemStack

/**
 * Creates an [ItemStack] from a Material instance.
 * 从 Material 实例创建物品。
 *
 * Example / 示例:
 * ```kotlin
 * val sword = item(Material.DIAMOND_SWORD) {
 *     name = "&6Golden Sword"
 *     lore = listOf("&7First line", "&8Second line")
 *     amount = 1
 *     customModelData = 1006
 * }
 * player.inventory.addItem(sword)
 * ```
 */
fun item(
    material: Material,
    block: ItemScope.() -> Unit = {}
): ItemStack {
    // The block runs against a scope that wraps this builder, and the stack is built only after
    // the block returns, so every setting made inside it is applied.
    val builder = Items.of(material)
    val scope = ItemScope(builder)
    scope.block()
    return scope.build()
}

/**
 * Creates an [ItemStack] from a material string (e.g., "DIAMOND_SWORD").
 * 从材质字符串创建物品。
 *
 * Example / 示例:
 * ```kotlin
 * val sword = item("DIAMOND_SWORD") {
 *     name = "&cFlame Blade"
 *     lore = listOf("&7Burns enemies")
 *     glow()
 * }
 * player.inventory.setItemInMainHand(sword)
 * ```
 */
fun item(
    material: String,
    block: ItemScope.() -> Unit = {}
): ItemStack {
    // This follows the same flow as the Material overload; how the string becomes a material is
    // left to Items.of.
    val builder = Items.of(material)
    val scope = ItemScope(builder)
    scope.block()
    return scope.build()
}

/**
 * Edits an existing [ItemStack] and returns the modified result.
 * 编辑现有物品并返回修改结果。
 *
 * Example / 示例:
 * ```kotlin
 * val original = ItemStack(Material.DIAMOND)
 * val modified = original.editItem {
 *     name = "&bShiny Diamond"
 *     glow()
 *     lore = listOf("&7A very shiny gem")
 * }
 * ```
 */
fun ItemStack.editItem(block: ItemScope.() -> Unit): ItemStack {
    // Items.edit receives this stack, and callers should use the returned stack as the result of
    // the edit.
    val builder = Items.edit(this)
    val scope = ItemScope(builder)
    scope.block()
    return scope.build()
}

/**
 * Gets a value from this ItemStack using the specified TagKey.
 * 使用指定的 TagKey 从物品获取值。
 *
 * Example / 示例:
 * ```kotlin
 * val ownerKey: TagKey<String> = ...
 * val owner = item.get(ownerKey)
 * if (owner != null) {
 *     player.sendMessage("Owned by: $owner")
 * }
 * ```
 */
fun <T> ItemStack.get(key: TagKey<T>): T? = key.get(this)

/**
 * Sets a value on this ItemStack using the specified TagKey.
 * 使用指定的 TagKey 在物品上设置值。
 *
 * Example / 示例:
 * ```kotlin
 * val ownerKey: TagKey<String> = ...
 * item.set(ownerKey, player.name)
 * ```
 */
fun <T : Any> ItemStack.set(key: TagKey<T>, value: T) {
    // The T : Any bound keeps null out, so clearing a value goes through removeTag instead.
    key.set(this, value)
}

/**
 * Removes a tag from this ItemStack using the specified TagKey.
 * 使用指定的 TagKey 从物品移除标签。
 *
 * Example / 示例:
 * ```kotlin
 * val ownerKey: TagKey<String> = ...
 * item.removeTag(ownerKey)
 * ```
 */
fun ItemStack.removeTag(key: TagKey<*>) {
    key.remove(this)
}

/** Keeps an outer [ItemScope]'s members out of reach inside a nested item block. */
@DslMarker
annotation class ItemDsl
