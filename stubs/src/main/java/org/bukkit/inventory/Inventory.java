/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    /** Copies of the storage slots; empty slots are null. */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    /** Fills similar stacks first, then empty slots; what does not fit comes back keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
