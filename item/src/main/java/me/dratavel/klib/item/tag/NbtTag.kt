/*
 * Models NBT tags as a sealed hierarchy in which scalar and primitive-array values live in the
 * private Scalar subclass, built only through the typed companion factories. The as* accessors
 * first check the tag's type and then cast the stored value, so asking for the wrong kind fails
 * with a type message. ofMap and ofList walk nested maps, lists and existing compound or list tags
 * through convert. That walk builds fresh NbtCompound and NbtList trees while bounding depth and
 * rejecting cycles with an identity set of the containers on the current path. Array payloads are
 * copied when a tag is created and again each time one is read.
 */
package me.dratavel.klib.item.tag

import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID

sealed class NbtTag(val type: NbtType) {
    abstract fun copy(): NbtTag
    open fun value(): Any = throw IllegalStateException("$type is not a scalar tag")

    /**
     * requireType throws IllegalStateException through check before the cast runs, so a mismatched
     * tag reports both types instead of failing with a ClassCastException.
     */
    fun asByte(): Byte = requireType(NbtType.BYTE).let { value() as Byte }

    fun asShort(): Short = requireType(NbtType.SHORT).let { value() as Short }

    fun asInt(): Int = requireType(NbtType.INT).let { value() as Int }

    fun asLong(): Long = requireType(NbtType.LONG).let { value() as Long }

    fun asFloat(): Float = requireType(NbtType.FLOAT).let { value() as Float }

    fun asDouble(): Double = requireType(NbtType.DOUBLE).let { value() as Double }

    fun asString(): String = requireType(NbtType.STRING).let { value() as String }

    fun asByteArray(): ByteArray = requireType(NbtType.BYTE_ARRAY).let { value() as ByteArray }

    fun asIntArray(): IntArray = requireType(NbtType.INT_ARRAY).let { value() as IntArray }

    fun asLongArray(): LongArray = requireType(NbtType.LONG_ARRAY).let { value() as LongArray }

    fun asCompound(): NbtCompound = requireType(NbtType.COMPOUND).let { this as NbtCompound }

    fun asList(): NbtList = requireType(NbtType.LIST).let { this as NbtList }

    /**
     * No widening happens, so the boxed result keeps its stored class; for example, an INT tag
     * yields an Integer and a FLOAT tag yields a Float.
     */
    fun asNumber(): Number = when (type) {
        NbtType.BYTE, NbtType.SHORT, NbtType.INT, NbtType.LONG,
        NbtType.FLOAT, NbtType.DOUBLE,
        -> value() as Number

        else -> throw IllegalStateException("Expected numeric NBT type but found $type")
    }

    /**
     * Any nonzero byte reads as true, so a BYTE tag holding 2 returns true; tags of any other type
     * throw through asByte.
     */
    fun asBoolean(): Boolean = asByte() != 0.toByte()

    fun asUuid(): UUID {
        val value = asString()
        val parsed = UUID.fromString(value)
        // UUID.fromString also accepts shortened forms such as 1-1-1-1-1, which re-renders as
        // 00000001-0001-0001-0001-000000000001 and so fails this round-trip check; upper-case hex
        // still passes because the comparison ignores case.
        require(parsed.toString().equals(value, ignoreCase = true)) {
            "Invalid canonical UUID string: $value"
        }
        return parsed
    }

    private fun requireType(expected: NbtType): NbtType {
        check(type == expected) { "Expected NBT $expected but found $type" }
        return expected
    }

    companion object {
        private const val MAX_CONVERSION_DEPTH = 512

        @JvmStatic fun byteValue(value: Byte): NbtTag = Scalar(NbtType.BYTE, value)

        /**
         * True is stored as byte 1 and false as 0, matching the nonzero test in asBoolean.
         */
        @JvmStatic fun booleanValue(value: Boolean): NbtTag = byteValue(if (value) 1 else 0)

        @JvmStatic fun shortValue(value: Short): NbtTag = Scalar(NbtType.SHORT, value)

        @JvmStatic fun intValue(value: Int): NbtTag = Scalar(NbtType.INT, value)

        @JvmStatic fun longValue(value: Long): NbtTag = Scalar(NbtType.LONG, value)

        @JvmStatic fun floatValue(value: Float): NbtTag = Scalar(NbtType.FLOAT, value)

        @JvmStatic fun doubleValue(value: Double): NbtTag = Scalar(NbtType.DOUBLE, value)

        @JvmStatic fun string(value: String): NbtTag = Scalar(NbtType.STRING, value)

        @JvmStatic fun uuidValue(value: UUID): NbtTag = string(value.toString())

        /**
         * The input array is copied, so later writes to the caller's array do not change the tag.
         */
        @JvmStatic fun bytes(value: ByteArray): NbtTag = Scalar(NbtType.BYTE_ARRAY, value.copyOf())

        @JvmStatic fun ints(value: IntArray): NbtTag = Scalar(NbtType.INT_ARRAY, value.copyOf())

        @JvmStatic fun longs(value: LongArray): NbtTag = Scalar(NbtType.LONG_ARRAY, value.copyOf())

        /**
         * Each top-level call starts with an empty identity set at depth 0.
         */
        @JvmStatic fun ofMap(values: Map<*, *>): NbtCompound =
            convert(values, identitySet(), 0).asCompound()

        @JvmStatic fun ofList(values: List<*>): NbtList =
            convert(values, identitySet(), 0).asList()

        private fun identitySet(): MutableSet<Any> =
            Collections.newSetFromMap(IdentityHashMap())

        /**
         * Every value is checked, scalars included, so the deepest accepted nesting is depth 512
         * counted from the top-level container.
         */
        private fun convert(value: Any?, ancestors: MutableSet<Any>, depth: Int): NbtTag {
            require(depth <= MAX_CONVERSION_DEPTH) { "NBT conversion nesting exceeds $MAX_CONVERSION_DEPTH" }
            // Existing compound and list tags are unwrapped so that, when they yield a Map or
            // List, they are rebuilt through the same recursion and cycle checks.
            val input = when (value) {
                is NbtCompound -> value.entries()
                is NbtList -> value.values()
                else -> value
            }
            require(input != null) { "NBT values must not be null" }
            // Non-container values go to from, which either wraps them in a new tag or rejects
            // them.
            if (input !is Map<*, *> && input !is List<*>) return from(input)
            // The set is compared by identity and holds only the containers on the current path,
            // so reaching the same instance again while it is still an ancestor fails.
            require(ancestors.add(input)) { "Cyclic NBT container" }
            try {
                return if (input is Map<*, *>) {
                    NbtCompound(
                        LinkedHashMap<String, NbtTag>().also { result ->
                            input.forEach { (key, item) ->
                                require(key is String) {
                                    "NBT compound keys must be strings: ${key?.javaClass?.name ?: "null"}"
                                }
                                result[key] = convert(item, ancestors, depth + 1)
                            }
                        },
                    )
                } else {
                    NbtList(
                        (input as List<*>).mapTo(ArrayList()) {
                            convert(it, ancestors, depth + 1)
                        },
                    )
                }
            } finally {
                // Removal in finally keeps the set limited to the current path even when a nested
                // require throws, and it lets sibling branches reuse the same container instance.
                ancestors.remove(input)
            }
        }

        /**
         * Boolean has no branch here and falls through to the exception; booleanValue is the
         * byte-encoded route for booleans.
         */
        @JvmStatic fun from(value: Any): NbtTag = when (value) {
            is Byte -> byteValue(value)
            is Short -> shortValue(value)
            is Int -> intValue(value)
            is Long -> longValue(value)
            is Float -> floatValue(value)
            is Double -> doubleValue(value)
            is String -> string(value)
            is ByteArray -> bytes(value)
            is IntArray -> ints(value)
            is LongArray -> longs(value)
            is NbtTag -> value.copy()
            else -> throw IllegalArgumentException("Not an NBT value: ${value.javaClass.name}")
        }
    }

    private class Scalar(type: NbtType, private val stored: Any) : NbtTag(type) {
        /**
         * Each call returns a fresh array copy, so callers cannot mutate the stored payload.
         */
        override fun value(): Any =
            when (val current = stored) {
                is ByteArray -> current.copyOf()
                is IntArray -> current.copyOf()
                is LongArray -> current.copyOf()
                else -> current
            }

        /**
         * The value is copied once by value() and again by the array factories inside from.
         */
        override fun copy(): NbtTag = from(value())

        /**
         * A matching type implies the same stored class, because Scalar is built only by the typed
         * factories, so the array casts line up with the current value's class.
         */
        override fun equals(other: Any?): Boolean =
            other is Scalar && type == other.type && when (val current = stored) {
                is ByteArray -> current.contentEquals(other.stored as ByteArray)
                is IntArray -> current.contentEquals(other.stored as IntArray)
                is LongArray -> current.contentEquals(other.stored as LongArray)
                else -> current == other.stored
            }

        /**
         * The hash mixes the type with a content hash, so it stays consistent with the
         * content-based equals.
         */
        override fun hashCode(): Int = 31 * type.hashCode() + when (val current = stored) {
            is ByteArray -> current.contentHashCode()
            is IntArray -> current.contentHashCode()
            is LongArray -> current.contentHashCode()
            else -> current.hashCode()
        }

        override fun toString(): String = "$type($stored)"
    }
}
