/*
 * Keeps an insertion-ordered, mutable map from string keys to NBT tags and copies each tag as it
 * comes in, through the constructor, set and put, so the compound does not share instances with
 * the caller. Typed getters look a tag up and convert it through NbtTag's as* methods, and their
 * overloads fall back to a default when that gives null. Typed putters wrap a value with an NbtTag
 * factory and go through put and set. Path methods hand off to NbtPath, and equality and hashing
 * follow the map's contents.
 */
package me.dratavel.klib.item.tag

import java.util.Collections
import java.util.UUID

/**
 * Mutable NBT compound.
 *
 * Writing compound entries always copies the given NBT values so the compound
 * keeps its own values rather than sharing the caller's instances.
 */
public class NbtCompound @JvmOverloads constructor(values: Map<String, NbtTag> = emptyMap()) : NbtTag(NbtType.COMPOUND) {
    /**
     * A LinkedHashMap keeps keys in the order they were first inserted, and overwriting an
     * existing key keeps its original position.
     */
    private val tags = linkedMapOf<String, NbtTag>()

    init {
        for ((key, value) in values) {
            // Each incoming value is copied, so later changes to the caller's tag do not reach
            // this compound.
            tags[key] = value.copy()
        }
    }

    /**
     * Returns the stored instance, not a copy, so changes to a returned compound or list show up
     * in this compound.
     */
    public operator fun get(key: String): NbtTag? = tags[key]

    public operator fun set(key: String, value: NbtTag) {
        tags[key] = value.copy()
    }

    /**
     * Goes through set, so the value is copied before storing, and returns this so calls can be
     * chained.
     */
    public fun put(key: String, value: NbtTag): NbtCompound {
        this[key] = value
        return this
    }

    public fun getBoolean(key: String): Boolean? = this.get(key)?.asBoolean()

    /**
     * The default is used when the key is absent or when asBoolean gives null for the stored tag.
     */
    public fun getBoolean(key: String, defaultValue: Boolean): Boolean = getBoolean(key) ?: defaultValue

    public fun getUuid(key: String): UUID? = this.get(key)?.asUuid()

    public fun getUuid(key: String, defaultValue: UUID): UUID = getUuid(key) ?: defaultValue

    public fun getByte(key: String): Byte? = this.get(key)?.asByte()

    public fun getByte(key: String, defaultValue: Byte): Byte = getByte(key) ?: defaultValue

    public fun getShort(key: String): Short? = this.get(key)?.asShort()

    public fun getShort(key: String, defaultValue: Short): Short = getShort(key) ?: defaultValue

    public fun getInt(key: String): Int? = this.get(key)?.asInt()

    public fun getInt(key: String, defaultValue: Int): Int = getInt(key) ?: defaultValue

    public fun getLong(key: String): Long? = this.get(key)?.asLong()

    public fun getLong(key: String, defaultValue: Long): Long = getLong(key) ?: defaultValue

    public fun getFloat(key: String): Float? = this.get(key)?.asFloat()

    public fun getFloat(key: String, defaultValue: Float): Float = getFloat(key) ?: defaultValue

    public fun getDouble(key: String): Double? = this.get(key)?.asDouble()

    public fun getDouble(key: String, defaultValue: Double): Double = getDouble(key) ?: defaultValue

    public fun getString(key: String): String? = this.get(key)?.asString()

    public fun getString(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    public fun getByteArray(key: String): ByteArray? {
        return this.get(key)?.asByteArray()
    }

    public fun getByteArray(key: String, defaultValue: ByteArray): ByteArray = getByteArray(key) ?: defaultValue

    public fun getIntArray(key: String): IntArray? = this.get(key)?.asIntArray()

    public fun getIntArray(key: String, defaultValue: IntArray): IntArray = getIntArray(key) ?: defaultValue

    public fun getLongArray(key: String): LongArray? = this.get(key)?.asLongArray()

    public fun getLongArray(key: String, defaultValue: LongArray): LongArray = getLongArray(key) ?: defaultValue

    public fun getCompound(key: String): NbtCompound? = this.get(key)?.asCompound()

    /**
     * The default is returned as given. It is neither copied nor stored in the compound.
     */
    public fun getCompound(key: String, defaultValue: NbtCompound): NbtCompound = getCompound(key) ?: defaultValue

    public fun getList(key: String): NbtList? = this.get(key)?.asList()

    public fun getList(key: String, defaultValue: NbtList): NbtList = getList(key) ?: defaultValue

    public fun putBoolean(key: String, value: Boolean): NbtCompound = put(key, NbtTag.booleanValue(value))

    public fun putUuid(key: String, value: UUID): NbtCompound = put(key, NbtTag.uuidValue(value))

    public fun putByte(key: String, value: Byte): NbtCompound = put(key, NbtTag.byteValue(value))

    public fun putShort(key: String, value: Short): NbtCompound = put(key, NbtTag.shortValue(value))

    public fun putInt(key: String, value: Int): NbtCompound = put(key, NbtTag.intValue(value))

    public fun putLong(key: String, value: Long): NbtCompound = put(key, NbtTag.longValue(value))

    public fun putFloat(key: String, value: Float): NbtCompound = put(key, NbtTag.floatValue(value))

    public fun putDouble(key: String, value: Double): NbtCompound = put(key, NbtTag.doubleValue(value))

    public fun putString(key: String, value: String): NbtCompound = put(key, NbtTag.string(value))

    public fun putByteArray(key: String, value: ByteArray): NbtCompound = put(key, NbtTag.bytes(value))

    public fun putIntArray(key: String, value: IntArray): NbtCompound = put(key, NbtTag.ints(value))

    public fun putLongArray(key: String, value: LongArray): NbtCompound = put(key, NbtTag.longs(value))

    /**
     * Even a compound value is copied by set, so changing the argument afterwards leaves the
     * stored entry unchanged.
     */
    public fun putCompound(key: String, value: NbtCompound): NbtCompound = put(key, value)

    public fun putList(key: String, value: NbtList): NbtCompound = put(key, value)

    public fun getPath(path: String): NbtTag? = NbtPath.get(this, path)

    /**
     * Returns true only when getPath resolves to a non-null tag.
     */
    public fun containsPath(path: String): Boolean = getPath(path) != null

    public fun putPath(path: String, value: NbtTag): NbtCompound {
        NbtPath.put(this, path, value)
        return this
    }

    public fun removePath(path: String): NbtTag? = NbtPath.remove(this, path)

    /**
     * Returns the removed tag, or null when the key was absent.
     */
    public fun remove(key: String): NbtTag? = tags.remove(key)

    public operator fun contains(key: String): Boolean = tags.containsKey(key)

    public val isEmpty: Boolean get() = tags.isEmpty()

    public fun size(): Int = tags.size

    /**
     * Returns a read-only snapshot in insertion order, so later puts or removes do not change it.
     */
    public fun keys(): Set<String> = Collections.unmodifiableSet(LinkedHashSet(tags.keys))

    /**
     * Only the map is copied. The tag values in it are the same instances stored here.
     */
    public fun entries(): Map<String, NbtTag> = Collections.unmodifiableMap(LinkedHashMap(tags))

    /**
     * The constructor copies each value, so the new compound and this one share no top-level tag
     * instances.
     */
    override fun copy(): NbtCompound = NbtCompound(tags)

    /**
     * Map equality compares key and value pairs and ignores insertion order, so {a, b} equals {b,
     * a}.
     */
    override fun equals(other: Any?): Boolean = other is NbtCompound && tags == other.tags

    override fun hashCode(): Int = tags.hashCode()

    override fun toString(): String = tags.toString()
}
