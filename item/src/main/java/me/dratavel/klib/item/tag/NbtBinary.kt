/*
 * Converts an NbtCompound to and from binary NBT: a root type byte, a discarded root name, then
 * the compound payload, which writePayload and readPayload handle recursively. Encoding writes
 * into a LimitedOutput, which throws IOException once the buffer would pass MAX_BYTES. Decoding
 * rejects oversized input before parsing. Both directions pass a depth counter into each recursive
 * call and fail past MAX_DEPTH. Each collection length read from input is checked against the
 * bytes still available before an array is allocated.
 */
package me.dratavel.klib.item.tag

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** 内部二进制编解码器；自行校验大小上限，解析时防御截断和嵌套。 */
internal object NbtBinary {
    /**
     * This size cap is shared by the up-front check in decode and by LimitedOutput during encode.
     */
    const val MAX_BYTES = 16 * 1024 * 1024
    /**
     * The root payload is at depth 0, so a child at depth 513 fails the require in writePayload or
     * readPayload.
     */
    private const val MAX_DEPTH = 512

    fun encode(root: NbtCompound): ByteArray {
        val bytes = LimitedOutput()
        DataOutputStream(bytes).use { out ->
            out.writeByte(NbtType.COMPOUND.id)
            out.writeUTF("")
            writePayload(out, root, depth = 0)
        }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): NbtCompound {
        // This check rejects oversized input before any bytes are parsed.
        require(bytes.size <= MAX_BYTES) { "NBT exceeds $MAX_BYTES bytes" }
        val input = DataInputStream(ByteArrayInputStream(bytes))
        require(input.readUnsignedByte() == NbtType.COMPOUND.id) { "NBT root must be a compound" }
        // The root name is read only to advance the stream and is then dropped.
        input.readUTF()
        // readPayload with the compound id builds an NbtCompound, so this cast holds.
        val root = readPayload(input, NbtType.COMPOUND.id, depth = 0) as NbtCompound
        // On a ByteArrayInputStream, available() is the exact count of unread bytes, so any
        // leftover data is rejected.
        require(input.available() == 0) { "Trailing bytes after NBT root" }
        return root
    }

    private fun writePayload(out: DataOutputStream, tag: NbtTag, depth: Int) {
        require(depth <= MAX_DEPTH) { "NBT nesting exceeds $MAX_DEPTH" }
        when (tag.type) {
            NbtType.BYTE -> out.writeByte(value<Byte>(tag).toInt())
            NbtType.SHORT -> out.writeShort(value<Short>(tag).toInt())
            NbtType.INT -> out.writeInt(value<Int>(tag))
            NbtType.LONG -> out.writeLong(value<Long>(tag))
            NbtType.FLOAT -> out.writeFloat(value<Float>(tag))
            NbtType.DOUBLE -> out.writeDouble(value<Double>(tag))
            NbtType.STRING -> out.writeUTF(value<String>(tag))
            // Each array is written as an int element count followed by the raw elements, matching
            // what length() checks on read.
            NbtType.BYTE_ARRAY -> value<ByteArray>(tag).let { out.writeInt(it.size); out.write(it) }
            NbtType.INT_ARRAY -> value<IntArray>(tag).let { out.writeInt(it.size); it.forEach(out::writeInt) }
            NbtType.LONG_ARRAY -> value<LongArray>(tag).let { out.writeInt(it.size); it.forEach(out::writeLong) }
            NbtType.LIST -> (tag as NbtList).let { list ->
                out.writeByte(list.elementType()?.id ?: 0)
                out.writeInt(list.size())
                list.forEach { writePayload(out, it, depth + 1) }
            }
            NbtType.COMPOUND -> {
                (tag as NbtCompound).entries().forEach { (name, child) ->
                    out.writeByte(child.type.id)
                    out.writeUTF(name)
                    writePayload(out, child, depth + 1)
                }
                // END 标记
                out.writeByte(0)
            }
        }
    }

    private fun readPayload(input: DataInputStream, id: Int, depth: Int): NbtTag {
        require(depth <= MAX_DEPTH) { "NBT nesting exceeds $MAX_DEPTH" }
        return when (id) {
            NbtType.BYTE.id -> NbtTag.byteValue(input.readByte())
            NbtType.SHORT.id -> NbtTag.shortValue(input.readShort())
            NbtType.INT.id -> NbtTag.intValue(input.readInt())
            NbtType.LONG.id -> NbtTag.longValue(input.readLong())
            NbtType.FLOAT.id -> NbtTag.floatValue(input.readFloat())
            NbtType.DOUBLE.id -> NbtTag.doubleValue(input.readDouble())
            NbtType.BYTE_ARRAY.id -> ByteArray(length(input, 1)).also(input::readFully).let(NbtTag::bytes)
            NbtType.STRING.id -> NbtTag.string(input.readUTF())
            NbtType.LIST.id -> {
                val elementId = input.readUnsignedByte()
                // Every element takes at least one byte, so a width of 1 bounds the count by the
                // remaining input.
                val size = length(input, 1)
                // Element ids must lie in the BYTE..LONG_ARRAY id range; id 0 is allowed only for
                // an empty list.
                require(elementId in NbtType.BYTE.id..NbtType.LONG_ARRAY.id || (elementId == 0 && size == 0)) {
                    "Invalid NBT list type: $elementId"
                }
                List(size) { readPayload(input, elementId, depth + 1) }.let(::NbtList)
            }
            NbtType.COMPOUND.id -> {
                val result = NbtCompound()
                while (true) {
                    val childId = input.readUnsignedByte()
                    // Child id 0 is the end marker written by writePayload.
                    if (childId == 0) break
                    val name = input.readUTF()
                    result.set(name, readPayload(input, childId, depth + 1))
                }
                result
            }
            // With width 4, a count of 10 needs at least 40 unread bytes.
            NbtType.INT_ARRAY.id -> IntArray(length(input, 4)) { input.readInt() }.let(NbtTag::ints)
            NbtType.LONG_ARRAY.id -> LongArray(length(input, 8)) { input.readLong() }.let(NbtTag::longs)
            else -> throw IllegalArgumentException("Invalid NBT tag type: $id")
        }
    }

    private fun length(input: DataInputStream, width: Int): Int {
        val size = input.readInt()
        // Example with 12 bytes available and width 4: sizes 0 to 3 pass, while 4 or a negative
        // size throws.
        require(size >= 0 && size <= input.available() / width) {
            "Invalid or truncated NBT collection length: $size"
        }
        return size
    }

    /**
     * If the tag's value is not a T, the cast throws ClassCastException.
     */
    private inline fun <reified T : Any> value(tag: NbtTag): T = tag.value() as T

    class LimitedOutput : ByteArrayOutputStream() {
        override fun write(value: Int) {
            checkLimit(1)
            super.write(value)
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            checkLimit(length)
            super.write(bytes, offset, length)
        }

        private fun checkLimit(length: Int) {
            // Comparing against MAX_BYTES - length avoids int overflow in count + length. At count
            // = MAX_BYTES - 1, a length of 1 passes and a length of 2 throws.
            if (length < 0 || count > MAX_BYTES - length) throw IOException("NBT exceeds $MAX_BYTES bytes")
        }
    }
}
