/* Stand-in for the server that implements the Bukkit API (no registry serves it): a plain working version for klib and its tests. */
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

class CraftMetaItem implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private boolean unbreakable;
    private CraftPersistentDataContainer data = new CraftPersistentDataContainer();
    /** Native tags that no setting of this meta stands for; null when there are none. */
    private CompoundTag unhandledTags;

    CompoundTag getUnhandledTags() {
        return unhandledTags == null ? null : unhandledTags.copy();
    }

    void setUnhandledTags(CompoundTag tags) {
        unhandledTags = tags == null || tags.isEmpty() ? null : tags.copy();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void setLore(List<String> value) {
        lore = value == null ? null : new ArrayList<>(value);
    }

    @Override
    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Keeps any level and any enchantment, null included, whatever ignoreLevelRestriction
        // says, where CraftBukkit rejects a null enchantment and, unless that flag is set, refuses
        // a level outside the enchantment's start and max level by returning false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... values) {
        flags.addAll(Arrays.asList(values));
    }

    @Override
    public void removeItemFlags(ItemFlag... values) {
        Arrays.asList(values).forEach(flags::remove);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(flags.clone());
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("The item has no custom model data");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean value) {
        unbreakable = value;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem copy = (CraftMetaItem) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.clone();
            copy.data = data.copy();
            copy.unhandledTags = getUnhandledTags();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        CraftMetaItem meta = (CraftMetaItem) other;
        return Objects.equals(displayName, meta.displayName) && Objects.equals(getLore(), meta.getLore())
                && enchants.equals(meta.enchants) && flags.equals(meta.flags) && Objects.equals(customModelData, meta.customModelData)
                && unbreakable == meta.unbreakable && data.equals(meta.data) && Objects.equals(unhandledTags, meta.unhandledTags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, getLore(), enchants, flags, customModelData, unbreakable, data, unhandledTags);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags
                + ", model=" + customModelData + ", unbreakable=" + unbreakable + ", data=" + data + ", tags=" + unhandledTags + "}";
    }
}
