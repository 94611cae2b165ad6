/*
 * Collects item settings in one ItemBuilderState made from a base ItemStack and forwards each call
 * to it. Setter-style methods return the same builder so calls can be chained, while the tag
 * lookup and build() return values from the state. build() hands back whatever stack the state
 * produces from everything set so far.
 */
package me.dratavel.klib.item;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Fluent builder for items; every call delegates to an ItemBuilderState.
 */
public final class ItemBuilder {
    /**
     * Final and created once per builder, so every chained call on one builder adds to the same
     * state.
     */
    private final ItemBuilderState state;

    /**
     * Package-private, so only code in this package can create builders; the base stack is passed
     * straight to the new state.
     */
    ItemBuilder(ItemStack base) {
        this.state = new ItemBuilderState(base);
    }

    public ItemBuilder amount(int amount) {
        state.amount(amount);
        return this;
    }

    public ItemBuilder name(String name) {
        state.name(name);
        return this;
    }

    public ItemBuilder lore(String... lines) {
        state.lore(lines);
        return this;
    }

    public ItemBuilder lore(List<String> lines) {
        state.lore(lines);
        return this;
    }

    /**
     * Forwards to the state's appendLore, not lore; how adding lines differs from replacing them
     * is decided by the state.
     */
    public ItemBuilder appendLore(String... lines) {
        state.appendLore(lines);
        return this;
    }

    public ItemBuilder enchant(Enchantment enchantment, int level) {
        state.enchant(enchantment, level);
        return this;
    }

    public ItemBuilder flags(ItemFlag... flags) {
        state.flags(flags);
        return this;
    }

    public ItemBuilder customModelData(Integer customModelData) {
        state.customModelData(customModelData);
        return this;
    }

    public ItemBuilder unbreakable(boolean unbreakable) {
        state.unbreakable(unbreakable);
        return this;
    }

    public ItemBuilder glow(boolean glow) {
        state.glow(glow);
        return this;
    }

    public ItemBuilder skullOwner(OfflinePlayer player) {
        state.skullOwner(player);
        return this;
    }

    public ItemBuilder skullOwner(UUID uuid) {
        state.skullOwner(uuid);
        return this;
    }

    public <T> ItemBuilder tag(TagKey<T> key, T value) {
        state.tag(key, value);
        return this;
    }

    /**
     * Returns the tag's value instead of the builder, so using it ends a call chain.
     */
    public <T> T tag(TagKey<T> key) {
        return state.tag(key);
    }

    public ItemBuilder removeTag(TagKey<?> key) {
        state.removeTag(key);
        return this;
    }

    public ItemStack build() {
        return state.build();
    }
}
