/*
 * Checks native NBT access to items on the test server: reading and writing the custom tag
 * compound, saving and rebuilding a whole item, and the legacy bridge that keeps tag keys there.
 * Each test installs a new server first.
 */
package me.dratavel.klib.item.tag

import me.dratavel.klib.item.LegacyNbtItemTagBridge
import me.dratavel.klib.item.TagKey
import me.dratavel.klib.item.item
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.craftbukkit.CraftServer
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs NativeItemTags against the stand-in of the server's internal item classes. */
class NativeItemTagsTest {
    /**
     * A sample compound with a string and a nested compound holding an int and an int array,
     * written to items below.
     */
    private val tags = NbtCompound().putString("owner", "alex").putCompound("stats", NbtCompound().putInt("level", 3).putIntArray("ids", intArrayOf(4, 5)))

    @BeforeEach
    fun start() = Bukkit.setServer(CraftServer())

    @Test
    fun `tags are written to and read from the legacy root compound`() {
        assertTrue(NativeItemTags.supports())
        assertEquals(ItemTagStorage.LEGACY_ROOT, NativeItemTags.storage())
        // Air and an item without custom tags both read as an empty compound rather than failing,
        // yet writing to air is refused.
        assertTrue(NativeItemTags.read(ItemStack(Material.AIR)).isEmpty)
        val sword = item(Material.DIAMOND_SWORD) { name = "&6Blade" }
        assertTrue(NativeItemTags.read(sword).isEmpty)
        NativeItemTags.write(sword, tags)
        assertEquals(tags, NativeItemTags.read(sword))
        assertEquals("§6Blade", sword.itemMeta!!.displayName, "the write keeps the item's other meta")
        assertThrows<IllegalArgumentException> { NativeItemTags.write(ItemStack(Material.AIR), tags) }
    }

    @Test
    fun `a complete item round trips and invalid item data is refused`() {
        val stones = ItemStack(Material.STONE, 12).also { NativeItemTags.write(it, tags) }
        val saved = NativeItemTags.readItem(stones)
        // The saved form holds the namespaced id and the count as a byte.
        assertEquals(listOf("minecraft:stone", 12.toByte()), listOf(saved.getString("id"), saved.getByte("Count")))
        assertEquals(stones, NativeItemTags.createItem(saved))
        // createItem refuses an id that is not a string and a Count that is not a byte.
        assertThrows<IllegalArgumentException> { NativeItemTags.createItem(NbtCompound().putInt("id", 1).putByte("Count", 1)) }
        assertThrows<IllegalArgumentException> { NativeItemTags.createItem(NbtCompound().putString("id", "minecraft:stone").putInt("Count", 1)) }
        val tooMany = NbtCompound().putString("id", "minecraft:diamond_sword").putByte("Count", 5)
        // A count above what a sword can stack to is refused, with a message naming the count it
        // would have been cut to.
        assertTrue("normalized count 5 to 1" in assertThrows<IllegalArgumentException> { NativeItemTags.createItem(tooMany) }.message!!)
    }

    @Test
    fun `the legacy bridge sets, reads, checks and removes tag values`() {
        val bridge = LegacyNbtItemTagBridge()
        val owner = TagKey.string("klib", "owner")
        val level = TagKey.integer("klib", "level")
        val stone = ItemStack(Material.STONE)
        assertTrue(bridge.supports())
        bridge.set(stone, owner, "alex")
        bridge.set(stone, level, 7)
        assertEquals("alex" to 7, bridge.get(stone, owner) to bridge.get(stone, level))
        // Each key is stored under its namespace:key text in the item's native tags.
        assertEquals(setOf("klib:owner", "klib:level"), NativeItemTags.read(stone).keys())
        bridge.remove(stone, owner)
        assertFalse(bridge.has(stone, owner))
        // Removing one key leaves the other in place.
        assertTrue(bridge.has(stone, level))
        assertNull(bridge.get(stone, owner))
    }
}
