/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.inventory.CraftItemFactory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;

/** One world, the players made through it, and the item factory; hand it to Bukkit.setServer. */
public class CraftServer implements Server {
    private final ItemFactory itemFactory = new CraftItemFactory();
    private final World world = new CraftWorld();
    private final Map<UUID, OfflinePlayer> players = new ConcurrentHashMap<>();

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.getOrDefault(id, new CraftOfflinePlayer(id, null));
    }

    public World getWorld() {
        return world;
    }

    /** A player who joined with this name, standing in the world with an empty inventory. */
    public Player createPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new CraftPlayer(id, name, world);
        players.put(id, player);
        return player;
    }
}
