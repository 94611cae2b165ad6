/*
 * Converts NBT tags to and from a JSON text in which every scalar and primitive array becomes a
 * quoted string that ends in a type marker, while compounds and lists become JSON objects and
 * arrays. write walks the tag tree recursively into an NbtTextOutput, and Reader parses that text
 * back by extending NbtTextReader. For a value to survive the round trip, the markers that
 * writeValue appends must match the ones that typed() strips.
 */
package me.dratavel.klib.item.tag

internal object NbtJson {
    fun write(
        tag: NbtTag,
    ): String {
        val out = NbtTextOutput()
        // The root tag starts at depth 0, and each nested child is written one level deeper.
        writeValue(out, tag, 0)
        return out.toString()
    }

    private fun writeValue(
        out: NbtTextOutput,
        tag: NbtTag,
        depth: Int,
    ) {
        // Every value, including every array, reports its nesting depth to the output before
        // anything is appended.
        out.enter(depth)
        when (tag.type) {
            NbtType.COMPOUND -> {
                out.append('{')
                val values = (tag as NbtCompound).entries()
                // A comma goes before each entry except the first, so the output never has a
                // leading or trailing separator.
                values.entries.forEachIndexed { index, (key, child) ->
                    if (index != 0) out.append(',')
                    out.quoted(key, true)
                    out.append(':')
                    writeValue(out, child, depth + 1)
                }
                out.append('}')
            }

            NbtType.LIST -> {
                out.append('[')
                (tag as NbtList).forEachIndexed { index, child ->
                    if (index != 0) out.append(',')
                    writeValue(out, child, depth + 1)
                }
                out.append(']')
            }

            // The t marker is what typed() looks for first when it recognises a string value.
            NbtType.STRING -> out.quoted(tag.value() as String, true, "t")

            NbtType.BYTE_ARRAY -> {
                // Arrays become one quoted string with no opening bracket: the bytes 1 and 2 give
                // "1,2b]", and an empty byte array gives "b]".
                val values = tag.value() as ByteArray
                out.elements(values.size)
                out.append('"')
                values.forEachIndexed { index, value ->
                    if (index != 0) out.append(',')
                    out.append(value.toString())
                }
                out.append("b]\"")
            }

            NbtType.INT_ARRAY -> {
                val values = tag.value() as IntArray
                out.elements(values.size)
                out.append('"')
                values.forEachIndexed { index, value ->
                    if (index != 0) out.append(',')
                    out.append(value.toString())
                }
                out.append("i]\"")
            }

            NbtType.LONG_ARRAY -> {
                val values = tag.value() as LongArray
                out.elements(values.size)
                out.append('"')
                values.forEachIndexed { index, value ->
                    if (index != 0) out.append(',')
                    out.append(value.toString())
                }
                out.append("l]\"")
            }

            else -> out.quoted(
                tag.value().toString(),
                true,
                NbtTextNumbers.suffix(tag.type).toString(),
            )
        }
    }

    class Reader(text: String) : NbtTextReader(text, true) {
        override fun value(depth: Int): NbtTag {
            enter(depth)
            whitespace()
            // Only objects, arrays and quoted strings are accepted, because the writer never emits
            // a bare number.
            return when (peek()) {
                '{' -> compound(depth)
                '[' -> list(depth)
                '"' -> typed(quoted())
                else -> fail("Expected a typed JSON string, object or array")
            }
        }

        private fun typed(text: String): NbtTag {
            require(text.isNotEmpty()) { "Empty typed JSON value" }
            // This test runs before the ']' test, so a string whose text ends in ']' is still read
            // as a string: x] is written as x]t.
            if (text.last() == 't') return NbtTag.string(text.dropLast(1))
            if (text.endsWith(']')) {
                require(text.length >= 2) { "Missing typed JSON array type" }
                // The letter just before ']' picks the element type, and that type is also the
                // type of the array tag that gets built.
                val type = when (text[text.length - 2]) {
                    'b' -> NbtType.BYTE
                    'i' -> NbtType.INT
                    'l' -> NbtType.LONG
                    else -> fail("Invalid typed JSON array type")
                }
                val values = NbtTextArray()
                // For "1,2b]", end is 3, so only "1,2" is parsed, and "b]" alone gives end 0,
                // which skips the loop and yields an empty array.
                val end = text.length - 2
                var start = 0
                var comma: Int
                while (end > 0) {
                    elements(1)
                    // The last element has no comma after it, so it runs up to end.
                    comma = text.indexOf(',', start).takeIf { it >= 0 } ?: end
                    // This rejects empty elements: in "1,b]" the second pass gets start 2 and
                    // comma 2.
                    require(comma > start && comma <= end) { "Empty typed JSON array element" }
                    val number = NbtTextNumbers.parse(text.substring(start, comma), type, false).value() as Number
                    values.add(number.toLong())
                    // The loop condition never changes inside the loop, so this break is the
                    // normal way out.
                    if (comma == end) break
                    start = comma + 1
                }
                return values.tag(type)
            }
            // Any other text must end in a number suffix, and the suffix is dropped before
            // parsing.
            val type = when (text.last()) {
                'b' -> NbtType.BYTE
                's' -> NbtType.SHORT
                'i' -> NbtType.INT
                'l' -> NbtType.LONG
                'f' -> NbtType.FLOAT
                'd' -> NbtType.DOUBLE
                else -> fail("Missing or invalid typed JSON suffix")
            }
            return NbtTextNumbers.parse(text.dropLast(1), type, true)
        }
    }
}
