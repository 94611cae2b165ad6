/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    Item dropItemNaturally(Location location, ItemStack item);

    List<Entity> getEntities();
}
