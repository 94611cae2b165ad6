/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit.inventory;

import java.util.HashMap;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The 36 storage slots of a player's inventory. */
public class CraftInventoryPlayer implements PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int slot = 0; slot < slots.length; slot++) {
            copy[slot] = slots[slot] == null ? null : slots[slot].clone();
        }
        return copy;
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("At most " + slots.length + " storage slots");
        }
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack item = slot < items.length ? items[slot] : null;
            slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
        }
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            // A null element fails with NullPointerException below, where CraftBukkit's addItem
            // rejects it with IllegalArgumentException.
            ItemStack item = items[index];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack existing = slots[slot];
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int moved = Math.min(remaining, max - existing.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    slots[slot] = item.clone();
                    slots[slot].setAmount(Math.min(remaining, max));
                    remaining -= slots[slot].getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
