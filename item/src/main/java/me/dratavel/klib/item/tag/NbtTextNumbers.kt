/*
 * Converts numeric text into NBT tags, and maps numeric types to their SNBT suffix letters. snbt
 * classifies a bare token: a boolean word becomes a byte, a trailing type letter selects the type,
 * an unsuffixed integer becomes INT, an unsuffixed number with a dot becomes DOUBLE, and anything
 * else becomes a string tag. parse converts text for a known type. It checks length and pattern
 * first, then range, overflow and underflow, and reports each failure as IllegalArgumentException.
 */
package me.dratavel.klib.item.tag

import kotlin.math.abs

internal object NbtTextNumbers {
    private val integer = Regex("[+-]?[0-9]+")
    /**
     * Leading zeros are rejected here but accepted by integer. So "007b" fails as a byte body,
     * matches neither unsuffixed pattern, and becomes a string.
     */
    private val snbtInteger = Regex("[+-]?(?:0|[1-9][0-9]*)")
    /**
     * A dot is required, so an unsuffixed "1e5" becomes a string. The decimal pattern below needs
     * no dot, so "1e5d" parses as DOUBLE.
     */
    private val snbtDouble =
        Regex("[+-]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:[eE][+-]?[0-9]+)?")
    private val decimal =
        Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")
    private val nonFinite = setOf("NaN", "Infinity", "+Infinity", "-Infinity")

    fun suffix(type: NbtType): Char = when (type) {
        NbtType.BYTE -> 'b'
        NbtType.SHORT -> 's'
        NbtType.INT -> 'i'
        NbtType.LONG -> 'l'
        NbtType.FLOAT -> 'f'
        NbtType.DOUBLE -> 'd'
        else -> throw IllegalArgumentException("Not a numeric NBT type: $type")
    }

    fun snbt(token: String): NbtTag {
        when {
            token.equals("true", ignoreCase = true) ->
                return NbtTag.byteValue(1)
            token.equals("false", ignoreCase = true) ->
                return NbtTag.byteValue(0)
        }
        val body = token.dropLast(1)
        // The last character is only a candidate type letter. If the body does not match, the
        // whole token is retried below without a suffix.
        val type = when (token.last().lowercaseChar()) {
            'b' -> NbtType.BYTE
            's' -> NbtType.SHORT
            'l' -> NbtType.LONG
            'f' -> NbtType.FLOAT
            'd' -> NbtType.DOUBLE
            else -> null
        }
        if (type != null) {
            val floating = type == NbtType.FLOAT || type == NbtType.DOUBLE
            // Non-finite names with a float suffix, such as "NaNd", throw instead of becoming
            // strings.
            if (floating && body in nonFinite) {
                throw IllegalArgumentException("Non-finite SNBT numeric literal: $token")
            }
            // For example, "1.5f" has body "1.5", which matches decimal and gives a FLOAT. "1.5b"
            // fails snbtInteger and falls through to a string.
            if ((if (floating) decimal else snbtInteger).matches(body)) {
                // parse still enforces range, so "300b" throws instead of becoming a string.
                return parse(body, type, false)
            }
        }
        if (snbtInteger.matches(token)) {
            return parse(token, NbtType.INT, false)
        }
        if (snbtDouble.matches(token)) {
            return parse(token, NbtType.DOUBLE, false)
        }
        return NbtTag.string(token)
    }

    fun parse(
        text: String,
        type: NbtType,
        allowNonFinite: Boolean,
    ): NbtTag {
        require(text.length in 1..128) { "Invalid NBT numeric literal length" }
        val floating = type == NbtType.FLOAT || type == NbtType.DOUBLE
        // Non-finite names pass only when the caller allows them. They then skip the pattern,
        // overflow and underflow checks.
        val special = floating && allowNonFinite && text in nonFinite
        require(special || (if (floating) decimal else integer).matches(text)) {
            "Invalid NBT $type literal: $text"
        }
        return try {
            when (type) {
                // Out-of-range integers such as "128" for BYTE make toByte throw
                // NumberFormatException, which the catch below rewraps.
                NbtType.BYTE -> NbtTag.byteValue(text.toByte())
                NbtType.SHORT -> NbtTag.shortValue(text.toShort())
                NbtType.INT -> NbtTag.intValue(text.toInt())
                NbtType.LONG -> NbtTag.longValue(text.toLong())
                NbtType.FLOAT -> {
                    val value = text.toFloat()
                    // toFloat yields Infinity for "1e39", so that literal is rejected here as
                    // overflow.
                    require(special || abs(value) <= Float.MAX_VALUE) {
                        "NBT FLOAT overflow: $text"
                    }
                    // "1e-50" rounds to 0f but has a nonzero significand, so it is rejected. A
                    // real zero such as "0.000e7" passes.
                    require(special || value != 0f || !nonzeroSignificand(text)) {
                        "NBT FLOAT underflow: $text"
                    }
                    NbtTag.floatValue(value)
                }
                NbtType.DOUBLE -> {
                    val value = text.toDouble()
                    require(special || abs(value) <= Double.MAX_VALUE) {
                        "NBT DOUBLE overflow: $text"
                    }
                    require(special || value != 0.0 || !nonzeroSignificand(text)) {
                        "NBT DOUBLE underflow: $text"
                    }
                    NbtTag.doubleValue(value)
                }
                else -> throw IllegalArgumentException("Not a numeric NBT type: $type")
            }
        } catch (failure: NumberFormatException) {
            throw IllegalArgumentException(
                "Invalid or out-of-range NBT $type literal: $text",
                failure,
            )
        }
    }

    // True when a non-zero digit appears before the exponent marker.
    private fun nonzeroSignificand(text: String): Boolean {
        // Only the digits before the exponent count: "0.0e5" gives false, while "1e-50" gives
        // true.
        for (value in text) {
            if (value == 'E' || value == 'e') return false
            if (value in '1'..'9') return true
        }
        return false
    }
}
