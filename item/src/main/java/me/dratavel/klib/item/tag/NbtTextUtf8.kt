/*
 * Counts the UTF-8 byte size of a string. It throws IllegalArgumentException on an unpaired
 * surrogate or once the count passes NbtBinary.MAX_BYTES.
 */
package me.dratavel.klib.item.tag

internal object NbtTextUtf8 {
    fun length(text: String): Int {
        // Each UTF-16 char adds at least one byte, so a char count above the limit already means
        // too many bytes.
        require(text.length <= NbtBinary.MAX_BYTES) {
            "NBT text exceeds ${NbtBinary.MAX_BYTES} UTF-8 bytes"
        }
        var bytes = 0
        var index = 0
        while (index < text.length) {
            val value = text[index++]
            bytes += when {
                value < '\u0080' -> 1
                value < '\u0800' -> 2
                // A high surrogate followed by a low one counts 4 bytes, and the low half is
                // skipped.
                value.isHighSurrogate() -> {
                    require(
                        index < text.length && text[index].isLowSurrogate(),
                    ) {
                        "Unpaired UTF-16 surrogate in NBT text"
                    }
                    index++
                    4
                }
                // A low surrogate reached here had no high surrogate before it.
                value.isLowSurrogate() -> throw
                    IllegalArgumentException(
                        "Unpaired UTF-16 surrogate in NBT text",
                    )
                else -> 3
            }
            // Checking inside the loop stops counting as soon as the limit is passed.
            require(bytes <= NbtBinary.MAX_BYTES) {
                "NBT text exceeds ${NbtBinary.MAX_BYTES} UTF-8 bytes"
            }
        }
        return bytes
    }
}
