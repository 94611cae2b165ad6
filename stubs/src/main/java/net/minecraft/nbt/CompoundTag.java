/* Stand-in for the server's internal item classes (no registry serves them): the legacy layout NativeItemTags looks up, one root compound per item; binary NBT is handed to adventure-nbt. */
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public class CompoundTag {
    private CompoundBinaryTag value;

    public CompoundTag() {
        this(CompoundBinaryTag.empty());
    }

    CompoundTag(CompoundBinaryTag value) {
        this.value = value;
    }

    CompoundBinaryTag value() {
        return value;
    }

    public boolean isEmpty() {
        return value.size() == 0;
    }

    public String getString(String key) {
        return value.getString(key);
    }

    public byte getByte(String key) {
        return value.getByte(key);
    }

    /** The compound under the key, or null when there is none. */
    public CompoundTag getCompound(String key) {
        return value.get(key) == null || value.get(key).type() != BinaryTagTypes.COMPOUND ? null : new CompoundTag(value.getCompound(key));
    }

    public void putString(String key, String text) {
        value = value.putString(key, text);
    }

    public void putByte(String key, byte number) {
        value = value.putByte(key, number);
    }

    public void put(String key, CompoundTag compound) {
        value = value.put(key, compound.value);
    }

    public CompoundTag copy() {
        return new CompoundTag(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag && value.equals(((CompoundTag) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
