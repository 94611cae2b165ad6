/*
 * Checks the NBT model and its three codecs: binary, SNBT and JSON round trips, path edits on
 * nested compounds and lists, and the IllegalArgumentException thrown for malformed input.
 */
package me.dratavel.klib.item.tag

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NbtTest {
    /**
     * Builds one compound with a value of every NbtType. It includes a string with quotes, a
     * backslash and non-ASCII characters, and an empty nested list.
     */
    private fun everyType() = NbtCompound()
        .putByte("byte", -3).putShort("short", 300).putInt("int", 70000).putLong("long", 1L shl 40)
        .putFloat("float", 1.5f).putDouble("double", -2.25).putByteArray("bytes", byteArrayOf(1, -2))
        .putString("string", "say \"hi\" \\ ünï 😀").putIntArray("ints", intArrayOf(1, -2, 3)).putLongArray("longs", longArrayOf(5L, -6L))
        .putList("list", NbtList.of(NbtTag.string("a"), NbtTag.string("b")))
        .putCompound("nested", NbtCompound().putBoolean("flag", true).putList("empty", NbtList()))

    @Test
    fun `binary, SNBT and JSON round trips keep every tag type`() {
        val root = everyType()
        assertEquals(root, NbtCodec.fromBytes(NbtCodec.toBytes(root)))
        assertEquals(root, NbtCodec.fromSnbt(NbtCodec.toSnbt(root)))
        assertEquals(root, NbtCodec.fromJson(NbtCodec.toJson(root)))
        // SNBT input may use bare and single-quoted keys; the unsuffixed 007 reads as the string
        // "007", and .5d reads as a double.
        assertEquals(NbtCompound().putInt("a", 1).putString("b", "007").putDouble("c", 0.5),
            NbtCodec.fromSnbt("{a: 1, 'b': 007, c: .5d}"))
    }

    @Test
    fun `compounds, lists and paths edit nested tags`() {
        val root = everyType()
        root.putPath("nested.deeper.value", NbtTag.intValue(9))
        assertEquals(9, root.getPath("nested.deeper.value")!!.asInt())
        root.putPath("list[1]", NbtTag.string("B"))
        assertEquals("B", root.getPath("list[1]")!!.asString())
        assertEquals("a", root.removePath("list[0]")!!.asString())
        assertEquals(1, root.getList("list")!!.size())
        assertNull(root.getPath("missing.key"))
        assertFalse(root.containsPath("nested.deeper.other"))
        // Paths don't create lists: writing into a missing list throws and leaves no half-built
        // fresh compound behind.
        assertThrows<NoSuchElementException> { root.putPath("fresh.items[0]", NbtTag.intValue(1)) }
        assertFalse("fresh" in root)
        assertThrows<IndexOutOfBoundsException> { root.getPath("list[5]") }
        assertThrows<IllegalArgumentException> { root.getPath("a..b") }
        // The list holds strings, so an int tag is refused.
        assertThrows<IllegalArgumentException> { root.getList("list")!!.add(NbtTag.intValue(1)) }
        assertThrows<IllegalStateException> { root.getInt("string") }
        // copy() is deep: changing a nested compound of root afterwards does not reach the copy.
        val copy = root.copy()
        root.getCompound("nested")!!.putInt("changed", 1)
        assertFalse("changed" in copy.getCompound("nested")!!)
    }

    @Test
    fun `malformed input is refused with IllegalArgumentException`() {
        val bytes = NbtCodec.toBytes(everyType())
        // Truncated data, a stray trailing byte, an incomplete string-typed header and empty input
        // are all refused.
        for (bad in listOf(bytes.copyOf(bytes.size - 1), bytes + 0, byteArrayOf(8, 0, 0), byteArrayOf())) {
            assertThrows<IllegalArgumentException> { NbtCodec.fromBytes(bad) }
        }
        // Refused SNBT: an unclosed compound, a duplicate key, a list of mixed types, a byte
        // inside an int array, trailing text, and 300 out of byte range.
        for (bad in listOf("{a:", "{a:1,a:2}", "[1, 'x']", "[I;1b]", "{a:1} x", "{a:300b}")) {
            assertThrows<IllegalArgumentException>(bad) { NbtCodec.fromSnbt(bad) }
        }
        for (bad in listOf("{\"a\":1}", "{\"a\":\"1x\"}", "{a:\"1i\"}", "{\"a\":\"1,,2i]\"}")) {
            assertThrows<IllegalArgumentException>(bad) { NbtCodec.fromJson(bad) }
        }
        // NaN has no SNBT form, so writing it fails.
        assertThrows<IllegalArgumentException> { NbtCodec.toSnbt(NbtCompound().putFloat("nan", Float.NaN)) }
    }
}
