/*
 * Implements ItemTagBridge by passing every get, set, has and remove call unchanged to a private
 * LegacyNbtItemTagBridgeState that each bridge creates for itself.
 */
package me.dratavel.klib.item;

import org.bukkit.inventory.ItemStack;

/**
 * Legacy NBT-based ItemTagBridge.
 */
public final class LegacyNbtItemTagBridge implements ItemTagBridge {
    private final LegacyNbtItemTagBridgeState state = new LegacyNbtItemTagBridgeState();

    /**
     * Takes no item, so its answer cannot depend on any particular stack.
     */
    public boolean supports() {
        return state.supports();
    }

    @Override
    public <T> T get(ItemStack item, TagKey<T> key) {
        return state.get(item, key);
    }

    @Override
    public <T> void set(ItemStack item, TagKey<T> key, T value) {
        state.set(item, key, value);
    }

    @Override
    public boolean has(ItemStack item, TagKey<?> key) {
        return state.has(item, key);
    }

    @Override
    public void remove(ItemStack item, TagKey<?> key) {
        state.remove(item, key);
    }
}
