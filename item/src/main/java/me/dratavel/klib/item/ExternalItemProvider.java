package me.dratavel.klib.item;

import org.bukkit.inventory.ItemStack;

/** SPI for external plugins to create items and recognise their own items. */
public interface ExternalItemProvider {
    /**
     * Reports whether the stack is this provider's item for the given namespace and id.
     */
    boolean matches(String namespace, String id, ItemStack stack);

    ItemStack create(String namespace, String id);
}
