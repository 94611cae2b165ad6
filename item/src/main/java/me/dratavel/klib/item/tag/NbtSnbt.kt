package me.dratavel.klib.item.tag

/** SNBT reader and compact SNBT writer. */
public object NbtSnbt {
    public fun read(text: String): NbtTag = Reader(text).read()

    public fun write(tag: NbtTag): String = NbtTextOutput().also { writeValue(it, tag, 0) }.toString()

    private fun writeValue(out: NbtTextOutput, tag: NbtTag, depth: Int) {
        out.enter(depth)
        when (tag.type) {
            NbtType.COMPOUND -> {
                out.append('{')
                (tag as NbtCompound).entries().entries.forEachIndexed { index, (key, value) ->
                    if (index != 0) out.append(',')
                    out.quoted(key, false)
                    out.append(':')
                    writeValue(out, value, depth + 1)
                }
                out.append('}')
            }
            NbtType.LIST -> {
                out.append('[')
                (tag as NbtList).forEachIndexed { index, value ->
                    if (index != 0) out.append(',')
                    writeValue(out, value, depth + 1)
                }
                out.append(']')
            }
            NbtType.STRING -> out.quoted(tag.value() as String, false)
            // Each byte gets a b suffix and each long an L suffix, while ints stay bare, so bytes
            // 1 and -2 write [B;1b,-2b].
            NbtType.BYTE_ARRAY -> {
                val values = tag.value() as ByteArray
                // elements receives the whole count before any element is written.
                out.elements(values.size)
                out.append("[B;")
                values.forEachIndexed { index, value ->
                    if (index != 0) out.append(',')
                    out.append(value.toString())
                    out.append('b')
                }
                out.append(']')
            }
            NbtType.INT_ARRAY -> {
                val values = tag.value() as IntArray
                out.elements(values.size)
                out.append("[I;")
                values.forEachIndexed { index, value ->
                    if (index != 0) out.append(',')
                    out.append(value.toString())
                }
                out.append(']')
            }
            NbtType.LONG_ARRAY -> {
                val values = tag.value() as LongArray
                out.elements(values.size)
                out.append("[L;")
                values.forEachIndexed { index, value ->
                    if (index != 0) out.append(',')
                    out.append(value.toString())
                    out.append('L')
                }
                out.append(']')
            }
            else -> {
                val number = tag.value() as Number
                // Non-finite floats and doubles throw instead of being written as NaN or Infinity.
                if (number is Float && !number.toFloat().isFinite()) {
                    throw IllegalArgumentException("Non-finite floats cannot be written as SNBT")
                }
                if (number is Double && !number.toDouble().isFinite()) {
                    throw IllegalArgumentException("Non-finite doubles cannot be written as SNBT")
                }
                out.append(number.toString())
                // INT is the only numeric type written without a suffix, so an int 5 writes as 5.
                // Every other type takes the suffix from NbtTextNumbers.suffix.
                if (tag.type != NbtType.INT) out.append(NbtTextNumbers.suffix(tag.type))
            }
        }
    }

    private class Reader(text: String) : NbtTextReader(text, false) {
        /**
         * Anything that does not open a compound, a list or a quoted string is read as one token
         * and typed by NbtTextNumbers.snbt.
         */
        override fun value(depth: Int): NbtTag {
            enter(depth)
            whitespace()
            return when (peek()) {
                '{' -> compound(depth)
                '[' -> arrayOrList(depth)
                '"', '\'' -> NbtTag.string(quoted())
                else -> NbtTextNumbers.snbt(token())
            }
        }

        private fun arrayOrList(depth: Int): NbtTag {
            val begin = position
            expect('[')
            whitespace()
            val prefix = when (peek()) {
                'B' -> NbtType.BYTE
                'I' -> NbtType.INT
                'L' -> NbtType.LONG
                else -> null
            }
            // Rewinding to begin lets list reread the opening bracket, so [B] or [I,1] parse as
            // ordinary lists.
            if (prefix == null) {
                position = begin
                return list(depth)
            }
            position++
            whitespace()
            if (!take(';')) {
                position = begin
                return list(depth)
            }
            val values = NbtTextArray()
            whitespace()
            // [I;] gives an empty int array.
            if (take(']')) return values.tag(prefix)
            do {
                // elements is told of each element before that element is read.
                elements(1)
                val value = NbtTextNumbers.snbt(token())
                // Each element must parse to exactly the prefix type, so [I;1] works but [I;1b]
                // and [B;1] throw. Values are held as Long until tag(prefix) builds the array.
                if (value.type != prefix) {
                    throw IllegalArgumentException("Expected SNBT array element $prefix but found ${value.type}")
                }
                values.add((value.value() as Number).toLong())
                whitespace()
                if (take(']')) return values.tag(prefix)
                expect(',')
                whitespace()
            } while (!take(']'))
            return values.tag(prefix)
        }
    }
}
