/*
 * Exercises the item API on a test server installed before each test: the fluent builder and the
 * DSL, skull owners, tag keys and both ways of reaching them, inventory helpers and previews.
 * Several tests check that edits act on a copy and leave the source stack unchanged. Others check
 * that invalid input fails with a specific exception type.
 */
package me.dratavel.klib.item

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.craftbukkit.CraftServer
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs the item API as a plugin would, on the Bukkit stand-in. */
class ItemsTest {
    private lateinit var server: CraftServer
    private val owner = TagKey.string("klib", "owner")

    @BeforeEach
    fun start() {
        // A new server object for each test, so the single dropped item found later belongs to
        // this test alone.
        server = CraftServer().also(Bukkit::setServer)
    }

    @Test
    fun `builder applies every setting and edits work on a copy`() {
        // Colour codes written with & come back with the section sign.
        val sword = Items.of("diamond_sword").amount(1).name("&6Golden &lSword").lore("&7First", "&8Second").appendLore("&7Third")
            .enchant(Enchantment.SHARPNESS, 5).flags(ItemFlag.HIDE_ATTRIBUTES).customModelData(1006).unbreakable(true).glow(true).build()
        val meta = sword.itemMeta!!
        assertEquals("§6Golden §lSword", meta.displayName)
        assertEquals(listOf("§7First", "§8Second", "§7Third"), meta.lore)
        // glow(true) shows up as an extra LURE enchantment at level 1, together with
        // HIDE_ENCHANTS, on top of the flags set explicitly.
        assertEquals(mapOf(Enchantment.SHARPNESS to 5, Enchantment.LURE to 1), meta.enchants)
        assertEquals(setOf(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS), meta.itemFlags)
        assertEquals(1006, Items.customModelData(sword))
        assertTrue(meta.isUnbreakable)
        // glow(false) takes LURE and HIDE_ENCHANTS away again but keeps SHARPNESS and
        // HIDE_ATTRIBUTES, and a null custom model data clears the value.
        val plain = Items.edit(sword).glow(false).customModelData(null).build()
        assertEquals(mapOf(Enchantment.SHARPNESS to 5), plain.itemMeta!!.enchants)
        assertEquals(setOf(ItemFlag.HIDE_ATTRIBUTES), plain.itemMeta!!.itemFlags)
        assertNull(Items.customModelData(plain))
        assertEquals(1006, Items.customModelData(sword), "the edited stack is a copy")
        // Unknown material names are refused at once; AIR is accepted by of() but refuses meta
        // edits such as name().
        assertThrows<IllegalArgumentException> { Items.of("NOT_A_MATERIAL") }
        assertThrows<IllegalStateException> { Items.of(Material.AIR).name("air") }
    }

    @Test
    fun `the DSL builds, edits and tags items`() {
        // Inside the block, name and get read the state being built, so the tag is visible before
        // build().
        val gem = item(Material.DIAMOND) {
            name = "&bShiny"
            lore = listOf("&7A gem")
            appendLore("&8rare")
            amount = 3
            customModelData = 7
            unbreakable = true
            glow()
            set(owner, "alex")
            assertEquals("§bShiny", name)
            assertEquals("alex", get(owner))
        }
        assertEquals(3, gem.amount)
        assertEquals(listOf("§7A gem", "§8rare"), gem.itemMeta!!.lore)
        assertEquals("alex", gem.get(owner))
        // editItem works on a copy: the tag, model data and glow vanish from edited, yet gem keeps
        // model data 7.
        val edited = gem.editItem {
            removeTag(owner)
            customModelData = null
            glow(false)
        }
        assertNull(edited.get(owner))
        assertEquals(7, Items.customModelData(gem))
        assertFalse(edited.itemMeta!!.hasEnchant(Enchantment.LURE))
        val named = item("DIAMOND_SWORD") { name = "&cFlame" }
        assertEquals("§cFlame", named.itemMeta!!.displayName)
    }

    @Test
    fun `skull owners are set by player and by UUID`() {
        val alex = server.createPlayer("alex")
        val byPlayer = Items.of(Material.PLAYER_HEAD).skullOwner(alex).build()
        assertEquals(alex.uniqueId, (byPlayer.itemMeta as SkullMeta).owningPlayer.uniqueId)
        val id = UUID.randomUUID()
        val byId = item(Material.PLAYER_HEAD) { skullOwner(id) }
        assertEquals(id, (byId.itemMeta as SkullMeta).owningPlayer.uniqueId)
        // skullOwner on a material that is not a head fails as soon as it is called, not at
        // build().
        assertThrows<IllegalStateException> { Items.of(Material.STONE).skullOwner(id) }
    }

    @Test
    fun `tag keys read, write and remove values through the persistent data bridge`() {
        val stone = ItemStack(Material.STONE)
        stone.set(owner, "alex")
        assertEquals("alex", stone.get(owner))
        val level = TagKey.integer("klib", "level")
        // A builder from edit() can read back a tag it was given before build().
        val builder = Items.edit(stone).tag(level, 4)
        assertEquals(4, builder.tag(level))
        val built = builder.removeTag(owner).build()
        assertEquals(4 to null, built.get(level) to built.get(owner))
        // The builder edited a copy, so the original stone still carries its owner.
        assertEquals("alex", stone.get(owner))
        stone.removeTag(owner)
        assertNull(stone.get(owner))
        val bridge = PdcItemTagBridge()
        assertTrue(PdcItemTagBridge.isServerSupported())
        assertTrue(bridge.supports(stone))
        assertFalse(bridge.supports(ItemStack(Material.AIR)))
        bridge.set(stone, owner, "sam")
        assertTrue(bridge.has(stone, owner))
        // has() checks the value type too: an integer key with the same namespace and name does
        // not match the stored string, and get() with that key throws.
        assertFalse(bridge.has(stone, TagKey.integer("klib", "owner")))
        assertThrows<IllegalArgumentException> { bridge.get(stone, TagKey.integer("klib", "owner")) }
        bridge.remove(stone, owner)
        assertFalse(bridge.has(stone, owner))
        // Adding a tag makes an otherwise equal stack no longer similar.
        assertFalse(ItemStack(Material.STONE).isSimilar(Items.edit(ItemStack(Material.STONE)).tag(owner, "x").build()))
    }

    @Test
    fun `inventory helpers count, take all or nothing, check space and drop what does not fit`() {
        val player = server.createPlayer("alex")
        val inventory = player.inventory
        val gem = item(Material.DIAMOND) { name = "&bGem" }
        assertTrue(InventoryItems.isAir(null) && InventoryItems.isAir(ItemStack(Material.AIR)) && InventoryItems.isAir(ItemStack(Material.STONE, 0)))
        // Two stacks of 40 named gems fit, so nothing comes back as overflow.
        assertEquals(emptyList<ItemStack>(), InventoryItems.give(player, gem.clone().apply { amount = 40 }, gem.clone().apply { amount = 40 }))
        inventory.addItem(ItemStack(Material.DIAMOND, 5))
        // Only stacks similar to the named gem count, so the 5 plain diamonds are left out of the
        // 80.
        assertEquals(80, InventoryItems.count(inventory, gem))
        // take is all or nothing: asking for 81 of 80 fails and removes none.
        assertFalse(InventoryItems.take(inventory, gem, 81))
        assertEquals(80, InventoryItems.count(inventory, gem))
        assertTrue(InventoryItems.take(inventory, gem, 70))
        assertEquals(10, InventoryItems.count(inventory, gem))
        assertEquals(5, InventoryItems.count(inventory, ItemStack(Material.DIAMOND)))
        // After taking 70, one stack of 10 gems and one of 5 plain diamonds remain. The room is 34
        // free slots of 64 plus the 54 still free on the gem stack, so one more gem fails.
        assertTrue(InventoryItems.hasSpace(inventory, gem, 64 * 34 + 54))
        assertFalse(InventoryItems.hasSpace(inventory, gem, 64 * 34 + 55))
        // Swords stack singly, so 34 of the 40 fill the free slots and 6 are returned and also
        // dropped at the player's location.
        val overflow = InventoryItems.give(player, ItemStack(Material.DIAMOND_SWORD, 40))
        assertEquals(listOf(6), overflow.map { it.amount })
        val dropped = player.world.entities.filterIsInstance<Item>().single()
        assertEquals(ItemStack(Material.DIAMOND_SWORD, 6), dropped.itemStack)
        assertEquals(player.location, dropped.location)
        // With every slot used, no pearl fits, while asking for room for 0 still succeeds.
        assertFalse(InventoryItems.hasSpace(inventory, ItemStack(Material.ENDER_PEARL), 1))
        assertTrue(InventoryItems.hasSpace(inventory, ItemStack(Material.ENDER_PEARL), 0))
    }

    @Test
    fun `previews carry a copy of a ready item, or a status and detail`() {
        val gem = ItemStack(Material.DIAMOND)
        val ready = ItemPreview.ready(gem)
        gem.amount = 9
        // ready() keeps a copy, so setting gem's amount to 9 afterwards leaves the preview at 1.
        assertEquals(ItemPreview.Status.READY to 1, ready.status() to ready.item().get().amount)
        assertThrows<IllegalArgumentException> { ItemPreview.ready(ItemStack(Material.AIR)) }
        val unknown = ItemPreview.unavailable(ItemPreview.Status.UNKNOWN_ID, "no such gem")
        assertEquals(listOf(ItemPreview.Status.UNKNOWN_ID, "no such gem", false), listOf(unknown.status(), unknown.detail(), unknown.item().isPresent))
        // unavailable() refuses FAILED; a failure preview is made through failed() with its
        // throwable.
        assertThrows<IllegalArgumentException> { ItemPreview.unavailable(ItemPreview.Status.FAILED, "x") }
        val failure = IllegalStateException("resolver broke")
        assertEquals(failure, ItemPreview.failed(failure).failure().get())
    }
}
