/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.inventory.CraftInventoryPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

class CraftPlayer extends CraftOfflinePlayer implements Player {
    private final PlayerInventory inventory = new CraftInventoryPlayer();
    private final Location location;

    CraftPlayer(UUID id, String name, World world) {
        super(id, name);
        this.location = new Location(world);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }
}
