/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

class CraftOfflinePlayer implements OfflinePlayer {
    private final UUID id;
    private final String name;

    CraftOfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer && id.equals(((OfflinePlayer) other).getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
