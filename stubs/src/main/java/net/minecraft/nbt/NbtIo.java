/* Stand-in for the server's internal item classes (no registry serves them): the legacy layout NativeItemTags looks up, one root compound per item; binary NBT is handed to adventure-nbt. */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.kyori.adventure.nbt.BinaryTagIO;

/** Binary NBT with an unnamed root compound. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        BinaryTagIO.writer().write(tag.value(), output);
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        return new CompoundTag(accounter.reader().read(input));
    }
}
