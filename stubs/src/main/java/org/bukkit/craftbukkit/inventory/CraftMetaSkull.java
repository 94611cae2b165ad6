/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit.inventory;

import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

class CraftMetaSkull extends CraftMetaItem implements SkullMeta {
    private OfflinePlayer owner;

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer value) {
        owner = value;
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(ownerId(), ((CraftMetaSkull) other).ownerId());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(ownerId());
    }

    private Object ownerId() {
        return owner == null ? null : owner.getUniqueId();
    }

    @Override
    public CraftMetaSkull clone() {
        return (CraftMetaSkull) super.clone();
    }
}
