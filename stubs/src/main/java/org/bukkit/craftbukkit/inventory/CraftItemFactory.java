/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) {
            return null;
        }
        return material == Material.PLAYER_HEAD ? new CraftMetaSkull() : new CraftMetaItem();
    }

    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        return meta instanceof CraftMetaSkull ? material == Material.PLAYER_HEAD : meta instanceof CraftMetaItem && !material.isAir();
    }
}
