/*
 * Static helpers for the storage slots of a Bukkit inventory: counting stacks similar to a
 * prototype, removing an amount, checking whether an amount fits, and giving items with overflow
 * dropped. take calls count first, so it changes nothing unless the full amount is present. It
 * edits the storageContents array and then assigns it back.
 */
package me.dratavel.klib.item

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import kotlin.math.max

/**
 * 物品操作工具。
 */
class InventoryItems private constructor() {

    companion object {

        @JvmStatic
        fun isAir(item: ItemStack?): Boolean = item == null || item.type == Material.AIR || item.amount <= 0

        @JvmStatic
        fun count(inventory: Inventory, prototype: ItemStack): Int =
            inventory.storageContents
                .asSequence()
                .filterNot(::isAir)
                .filter { it!!.isSimilar(prototype) }
                .sumOf { it!!.amount }

        @JvmStatic
        fun take(inventory: Inventory, prototype: ItemStack, amount: Int): Boolean {
            require(amount >= 0) { "Amount must not be negative" }
            if (amount == 0) return true
            // This pre-check makes removal all-or-nothing: it returns false without touching any
            // slot.
            if (count(inventory, prototype) < amount) return false

            var remaining = amount
            val contents = inventory.storageContents
            for (i in contents.indices) {
                if (remaining <= 0) break
                val item = contents[i] ?: continue
                if (isAir(item) || !item.isSimilar(prototype)) continue

                val take = minOf(remaining, item.amount)
                remaining -= take
                // If a slot holds 10 and remaining is 4, the slot becomes a clone holding 6. If a
                // slot holds 3, it is cleared and 1 is still owed.
                contents[i] = if (take == item.amount) null else item.clone().apply { this.amount -= take }
            }
            // The edited array takes effect only through this assignment.
            inventory.storageContents = contents
            return true
        }

        @JvmStatic
        fun hasSpace(inventory: Inventory, item: ItemStack, amount: Int): Boolean {
            require(amount >= 0) { "Amount must not be negative" }
            var availableSpace = 0
            inventory.storageContents.forEach { existing ->
                when {
                    // An empty slot counts as room for one full stack of the item.
                    isAir(existing) -> availableSpace += item.maxStackSize
                    existing != null && existing.isSimilar(item) -> availableSpace += max(0, existing.maxStackSize - existing.amount)
                }
                // Returns as soon as enough room is found.
                if (availableSpace >= amount) return true
            }
            // A zero amount fits even when no slot has room.
            return amount == 0
        }

        @JvmStatic
        fun give(player: Player, vararg items: ItemStack): List<ItemStack> {
            val overflow = player.inventory.addItem(*items)
            // addItem returns the stacks that did not fit. Each one is dropped at the player's
            // location, and a clone of it is returned.
            return overflow.values.map { remaining ->
                player.world.dropItemNaturally(player.location, remaining)
                remaining.clone()
            }
        }
    }
}
