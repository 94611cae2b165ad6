/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

class CraftWorld implements World {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    @Override
    public Item dropItemNaturally(Location location, ItemStack stack) {
        ItemStack dropped = stack.clone();
        Item item = new Item() {
            @Override
            public ItemStack getItemStack() {
                return dropped.clone();
            }

            @Override
            public Location getLocation() {
                return location;
            }

            @Override
            public World getWorld() {
                return CraftWorld.this;
            }
        };
        entities.add(item);
        return item;
    }

    @Override
    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }
}
