/*
 * Creates a server and a player, builds a diamond with a colored name, lore and an owner tag,
 * gives the player two copies, counts matching stacks, takes one back and prints the name, lore,
 * tag and both counts.
 */
package me.dratavel.klib.examples

import me.dratavel.klib.item.InventoryItems
import me.dratavel.klib.item.TagKey
import me.dratavel.klib.item.get
import me.dratavel.klib.item.item
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.craftbukkit.CraftServer

/** Builds a tagged item on the Bukkit stand-in, gives two to a player, counts them and takes one back. */
fun main() {
    val server = CraftServer().also(Bukkit::setServer)
    val player = server.createPlayer("alex")
    val owner = TagKey.string("klib", "owner")
    val gem = item(Material.DIAMOND) {
        name = "&bShiny Gem"
        lore = listOf("&7Found in the mines", "&8Worth a lot")
        set(owner, player.name)
    }
    // The second stack is a clone, so two separate but equal stacks are given and both count as
    // matches.
    InventoryItems.give(player, gem, gem.clone())
    val before = InventoryItems.count(player.inventory, gem)
    InventoryItems.take(player.inventory, gem, 1)
    println("name: ${gem.itemMeta?.displayName}")
    println("lore: ${gem.itemMeta?.lore}")
    println("owner tag: ${gem.get(owner)}")
    println("count after giving two: $before, after taking one: ${InventoryItems.count(player.inventory, gem)}")
}
