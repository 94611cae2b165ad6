/*
 * Collects parsed array elements as longs in a buffer that doubles up to the element cap, then
 * narrows them into a byte, int or long array tag by element type.
 */
package me.dratavel.klib.item.tag

/** Growable primitive buffer for exact-width NBT text array bodies. */
internal class NbtTextArray {
    private var values = LongArray(16)
    private var size = 0

    fun add(value: Long) {
        require(size < NbtTextBudget.MAX_ELEMENTS) { "Too many NBT array elements" }
        if (size == values.size) {
            // Doubling from 16 is clamped to MAX_ELEMENTS, so capacity never exceeds the cap
            // checked above.
            values = values.copyOf(minOf(values.size * 2, NbtTextBudget.MAX_ELEMENTS))
        }
        values[size++] = value
    }

    fun tag(type: NbtType): NbtTag = when (type) {
        NbtType.BYTE -> NbtTag.bytes(ByteArray(size) { values[it].toByte() })
        NbtType.INT -> NbtTag.ints(IntArray(size) { values[it].toInt() })
        NbtType.LONG -> NbtTag.longs(values.copyOf(size))
        else -> throw IllegalArgumentException("Invalid NBT array type: $type")
    }
}
