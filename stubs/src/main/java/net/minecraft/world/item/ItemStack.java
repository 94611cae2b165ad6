/* Stand-in for the server's internal item classes (no registry serves them): the legacy layout NativeItemTags looks up, one root compound per item; binary NBT is handed to adventure-nbt. */
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import org.bukkit.Material;

/** A native item: its id, its count and its one root compound, saved as {id, Count, tag}. */
public final class ItemStack {
    private final String id;
    private final int count;
    private CompoundTag tag;
    /** The Bukkit meta the item was copied from; it is no part of the saved form. */
    private final Object bukkitMeta;

    public ItemStack(String id, int count, CompoundTag tag, Object bukkitMeta) {
        this.id = id;
        this.count = count;
        this.tag = tag;
        this.bukkitMeta = bukkitMeta;
    }

    /** Loads a saved item; like a server, it keeps the count within the item's stack size. */
    ItemStack(CompoundTag saved) {
        this.id = saved.getString("id");
        Material material = material(id);
        if (material == null || material.isAir()) {
            throw new IllegalArgumentException("Unknown item id: " + id);
        }
        this.count = Math.min(saved.getByte("Count"), material.getMaxStackSize());
        this.tag = saved.getCompound("tag");
        this.bukkitMeta = null;
    }

    public static Material material(String id) {
        return Material.matchMaterial(id);
    }

    public static String id(Material material) {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    public CompoundTag save(CompoundTag target) {
        target.putString("id", id);
        target.putByte("Count", (byte) count);
        if (tag != null && !tag.isEmpty()) {
            target.put("tag", tag);
        }
        return target;
    }

    public String getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public Object getBukkitMeta() {
        return bukkitMeta;
    }
}
