/*
 * Public entry point for NBT serialization: binary calls go through NbtBinary, and SNBT and JSON
 * calls go to NbtSnbt and NbtJson. The binary methods turn IOException into
 * IllegalArgumentException.
 */
package me.dratavel.klib.item.tag

import java.io.IOException

/** NBT 二进制、SNBT 和 JSON 三种序列化格式的入口。 */
object NbtCodec {
    @JvmStatic
    fun toBytes(root: NbtCompound): ByteArray =
        try {
            NbtBinary.encode(root)
        } catch (error: IOException) {
            // The size-limit IOException from LimitedOutput is rethrown here.
            throw IllegalArgumentException("Cannot encode binary NBT", error)
        }

    @JvmStatic
    fun fromBytes(bytes: ByteArray): NbtCompound =
        try {
            NbtBinary.decode(bytes)
        } catch (error: IOException) {
            // Truncated input shows up as EOFException from DataInputStream and is wrapped here.
            throw IllegalArgumentException("Malformed binary NBT", error)
        }

    @JvmStatic
    fun toSnbt(tag: NbtTag): String = NbtSnbt.write(tag)

    @JvmStatic
    fun fromSnbt(text: String): NbtTag = NbtSnbt.read(text)

    @JvmStatic
    fun toJson(tag: NbtTag): String = NbtJson.write(tag)

    @JvmStatic
    fun fromJson(text: String): NbtTag = NbtJson.Reader(text).read()
}
