/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
