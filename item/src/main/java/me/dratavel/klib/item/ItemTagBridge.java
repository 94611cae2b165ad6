package me.dratavel.klib.item;

import org.bukkit.inventory.ItemStack;

/** Reads, writes and removes typed tags on item stacks. */
public interface ItemTagBridge {
    <T> T get(ItemStack stack, TagKey<T> key);

    <T> void set(ItemStack stack, TagKey<T> key, T value);

    /**
     * The key takes a wildcard type because checking presence or removing needs no value type.
     */
    boolean has(ItemStack stack, TagKey<?> key);

    void remove(ItemStack stack, TagKey<?> key);
}
