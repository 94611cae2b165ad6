/*
 * Holds an ordered list of NBT tags that must all share one type, and the first element decides
 * that type. Every tag that enters through the constructor, add or set is stored as a copy.
 */
package me.dratavel.klib.item.tag

import java.util.Collections

public class NbtList @JvmOverloads constructor(
    values: List<NbtTag> = emptyList(),
) : NbtTag(NbtType.LIST), Iterable<NbtTag> {
    private val tags = ArrayList<NbtTag>()

    init {
        // An empty input passes this check, and so does a list whose elements all match the first
        // one.
        require(values.all { it.type == values.firstOrNull()?.type }) {
            "NBT list elements must have the same type"
        }
        values.forEach { tags.add(it.copy()) }
    }

    /**
     * This returns null once the list is empty, which lets any type be added again.
     */
    public fun elementType(): NbtType? = tags.firstOrNull()?.type
    public fun size(): Int = tags.size
    public val isEmpty: Boolean get() = tags.isEmpty()

    /**
     * This returns the stored tag itself, not a copy.
     */
    public operator fun get(index: Int): NbtTag = tags[index]

    public fun add(value: NbtTag): NbtList = apply {
        requireElementType(value)
        tags.add(value.copy())
    }

    public operator fun set(
        index: Int,
        value: NbtTag,
    ): NbtTag {
        // Reading the slot first makes a bad index fail before the type check runs.
        tags[index]
        requireElementType(value)
        return tags.set(index, value.copy())
    }

    public fun removeAt(index: Int): NbtTag = tags.removeAt(index)

    public fun clear() {
        tags.clear()
    }

    /**
     * This is a read-only view that still shows later changes to the list.
     */
    public fun values(): List<NbtTag> = Collections.unmodifiableList(tags)

    override fun iterator(): Iterator<NbtTag> = values().iterator()
    /**
     * Passing the tags through the constructor copies each element again.
     */
    override fun copy(): NbtList = NbtList(tags)
    override fun equals(other: Any?): Boolean = other is NbtList && tags == other.tags
    override fun hashCode(): Int = tags.hashCode()

    private fun requireElementType(value: NbtTag) {
        val expect = elementType()
        require(expect == null || value.type == expect) {
            "Expected NBT list element $expect but found ${value.type}"
        }
    }

    public companion object {
        @JvmStatic
        public fun of(vararg values: NbtTag): NbtList = NbtList(values.asList())
    }
}
