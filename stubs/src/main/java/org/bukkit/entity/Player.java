/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, OfflinePlayer {
    PlayerInventory getInventory();
}
