/*
 * Implements ItemTagBridge by forwarding get, set, has and remove unchanged to a
 * PdcItemTagBridgeState owned by each bridge instance. Support can be checked per item or,
 * statically, for the server as a whole.
 */
package me.dratavel.klib.item;

import org.bukkit.inventory.ItemStack;

/**
 * ItemTagBridge using PersistentDataContainer.
 */
public final class PdcItemTagBridge implements ItemTagBridge {
    private final PdcItemTagBridgeState state = new PdcItemTagBridgeState();

    /**
     * Unlike the server-wide check, this asks the state about one given stack.
     */
    public boolean supports(ItemStack item) {
        return state.supports(item);
    }

    /**
     * Static, so callers can check before creating a bridge; it calls the state class directly,
     * not an instance.
     */
    public static boolean isServerSupported() {
        return PdcItemTagBridgeState.isServerSupported();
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
