/*
 * Builds NBT text in a StringBuilder while keeping a running count of its UTF-8 size. Output is
 * rejected once it would pass NbtBinary.MAX_BYTES. Every write reserves its byte size before
 * touching the builder, so a rejected write leaves the text unchanged. Depth and element-count
 * calls are forwarded to a NbtTextBudget as the writer descends. quoted escapes strings for JSON
 * or SNBT and keeps surrogate pairs together.
 */
package me.dratavel.klib.item.tag

internal class NbtTextOutput {
    private val text = StringBuilder()
    private var bytes = 0
    private val budget = NbtTextBudget()

    fun enter(depth: Int) = budget.enter(depth)
    fun elements(count: Int) = budget.elements(count)

    fun append(value: String) {
        reserve(NbtTextUtf8.length(value))
        text.append(value)
    }

    fun append(value: Char) {
        // A lone surrogate has no UTF-8 size of its own. Pairs are written only through quoted.
        require(!value.isSurrogate()) {
            "Unpaired UTF-16 surrogate in NBT text"
        }
        reserve(
            when {
                // For example, U+00E9 counts 2 bytes and U+20AC counts 3.
                value < '\u0080' -> 1
                value < '\u0800' -> 2
                else -> 3
            },
        )
        text.append(value)
    }

    fun quoted(value: String, json: Boolean, suffix: String = "") {
        append('"')
        var index = 0
        while (index < value.length) {
            when (val character = value[index++]) {
                '\\', '"' -> {
                    append('\\')
                    append(character)
                }

                else -> when {
                    json && (character < ' ' || character.isSurrogate()) -> {
                        append("\\u")
                        append(HEX[character.code ushr 12 and 0x0F])
                        append(HEX[character.code ushr 8 and 0x0F])
                        append(HEX[character.code ushr 4 and 0x0F])
                        append(HEX[character.code and 0x0F])
                    }

                    character.isHighSurrogate() -> {
                        require(index < value.length && value[index].isLowSurrogate()) {
                            "Unpaired UTF-16 surrogate in SNBT string"
                        }
                        // A surrogate pair encodes as one 4-byte UTF-8 sequence.
                        reserve(4)
                        text.append(character).append(value[index++])
                    }

                    else -> append(character)
                }
            }
        }
        // The suffix is written inside the closing quote.
        append(suffix)
        append('"')
    }

    override fun toString(): String = text.toString()

    private fun reserve(size: Int) {
        // Comparing against MAX_BYTES minus size keeps bytes plus size from overflowing Int.
        require(size >= 0 && bytes <= NbtBinary.MAX_BYTES - size) {
            "NBT text exceeds ${NbtBinary.MAX_BYTES} UTF-8 bytes"
        }
        bytes += size
    }

    companion object { private const val HEX = "0123456789abcdef" }
}
