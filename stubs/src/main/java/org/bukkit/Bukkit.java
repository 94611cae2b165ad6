/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.inventory.ItemFactory;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** The stand-in lets a later server replace the first, so each test may bring its own. */
    public static void setServer(Server value) {
        server = value;
    }

    public static ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }
}
