/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Copies between Bukkit and native items; custom tags travel as the item meta's unhandled tags. */
public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item) {
        CraftMetaItem meta = item.hasItemMeta() ? (CraftMetaItem) item.getItemMeta() : null;
        return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.ItemStack.id(item.getType()), item.getAmount(),
                meta == null ? null : meta.getUnhandledTags(), meta);
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        ItemStack item = new ItemStack(net.minecraft.world.item.ItemStack.material(original.getId()), original.getCount());
        ItemMeta source = (ItemMeta) original.getBukkitMeta();
        CraftMetaItem meta = (CraftMetaItem) (source == null ? Bukkit.getItemFactory().getItemMeta(item.getType()) : source.clone());
        if (meta != null) {
            meta.setUnhandledTags(original.getTag());
            item.setItemMeta(meta);
        }
        return item;
    }
}
