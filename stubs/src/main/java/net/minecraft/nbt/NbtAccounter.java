/* Stand-in for the server's internal item classes (no registry serves them): the legacy layout NativeItemTags looks up, one root compound per item; binary NBT is handed to adventure-nbt. */
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTagIO;

/** Bounds how much a read may take. */
public final class NbtAccounter {
    private final BinaryTagIO.Reader reader;

    private NbtAccounter(BinaryTagIO.Reader reader) {
        this.reader = reader;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(BinaryTagIO.unlimitedReader());
    }

    BinaryTagIO.Reader reader() {
        return reader;
    }
}
