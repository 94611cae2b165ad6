/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.inventory.ItemFactory;

public interface Server {
    ItemFactory getItemFactory();

    OfflinePlayer getOfflinePlayer(UUID id);
}
