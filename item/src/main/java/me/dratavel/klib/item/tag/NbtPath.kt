/*
 * Reads, writes and removes tags inside a compound tree addressed by a text path such as a.b[0].c.
 * Each public method first runs parse to turn the path into Key and Index segments. It then walks
 * all but the last segment through child, which checks each step's container type and list bounds.
 * get and remove return null once child yields null, while put builds any missing chain of
 * compounds with missingBranch. Lists are only read, overwritten or shrunk in place, never created
 * or grown.
 */
package me.dratavel.klib.item.tag

/** Re-entrant Minecraft NBT path traversal for compounds and numeric list indices. */
public object NbtPath {
    /**
     * A Key selects a compound entry by its unescaped name. An Index selects a list slot and is
     * never negative, because parse accepts only digits.
     */
    private sealed class Segment {
        data class Key(val name: String) : Segment()
        data class Index(val value: Int) : Segment()
    }

    /**
     * A container of the wrong type or an index at or past the list end throws. A null from child
     * ends the walk with null.
     */
    public fun get(root: NbtCompound, path: String): NbtTag? {
        var current: NbtTag = root
        for (segment in parse(path)) {
            current = child(current, segment, path) ?: return null
        }
        return current
    }

    public fun put(root: NbtCompound, path: String, value: NbtTag) {
        val segments = parse(path)
        var current: NbtTag = root
        for (index in 0 until segments.lastIndex) {
            val segment = segments[index]
            // When a step is absent, the rest of the path is built as fresh compounds ending in
            // value and attached under this segment's key, and put returns without reaching the
            // final step. For example, put on an empty root with a.b.c stores {b:{c:value}} under
            // a.
            current = child(current, segment, path) ?: run {
                val branch = missingBranch(segments, index + 1, value, path)
                compound(current, path).put((segment as Segment.Key).name, branch)
                return
            }
        }
        // The final segment adds or replaces a compound entry, or overwrites an existing list
        // slot. An index equal to the list size throws, so put cannot append.
        when (val segment = segments.last()) {
            is Segment.Key -> compound(current, path).put(segment.name, value)
            is Segment.Index -> list(current, segment.value, path).set(segment.value, value)
        }
    }

    public fun remove(root: NbtCompound, path: String): NbtTag? {
        val segments = parse(path)
        var current: NbtTag = root
        for (index in 0 until segments.lastIndex) {
            // Unlike put, a missing parent makes remove return null without changing anything.
            current = child(current, segments[index], path) ?: return null
        }
        return when (val segment = segments.last()) {
            is Segment.Key -> compound(current, path).remove(segment.name)
            is Segment.Index -> list(current, segment.value, path).removeAt(segment.value)
        }
    }

    private fun child(parent: NbtTag, segment: Segment, path: String): NbtTag? = when (segment) {
        is Segment.Key -> compound(parent, path)[segment.name]
        is Segment.Index -> list(parent, segment.value, path)[segment.value]
    }

    private fun compound(tag: NbtTag, path: String): NbtCompound =
        tag as? NbtCompound ?: error("NBT path '$path' expected COMPOUND but found ${tag.type}")

    private fun list(tag: NbtTag, index: Int, path: String): NbtList {
        val list = tag as? NbtList ?: error("NBT path '$path' expected LIST but found ${tag.type}")
        // Only the upper bound is checked, since parsed indices have no sign.
        if (index >= list.size()) throw IndexOutOfBoundsException(
            "NBT path '$path' index $index out of bounds for list size ${list.size()}",
        )
        return list
    }

    private fun missingBranch(segments: List<Segment>, start: Int, value: NbtTag, path: String): NbtCompound {
        // This check runs before anything is built or attached, so a path that needs a new list
        // throws NoSuchElementException and leaves root unchanged.
        if ((start..segments.lastIndex).any { segments[it] is Segment.Index }) {
            throw NoSuchElementException("NBT path '$path' requires an existing list; lists are not created or extended")
        }
        val root = NbtCompound()
        var current = root
        for (index in start until segments.lastIndex) {
            val key = (segments[index] as Segment.Key).name
            current.putCompound(key, NbtCompound())
            current = current.getCompound(key)!!
        }
        current.put((segments.last() as Segment.Key).name, value)
        return root
    }

    /**
     * The path is split into dot-separated parts, each a non-empty key optionally followed by
     * [digits] groups, and a backslash escapes . [ ] or itself inside a key. For example,
     * a\.b[2].c yields Key(a.b), Index(2), Key(c). Empty paths, empty keys, a stray ] and unclosed
     * or empty brackets throw with the offset of the fault.
     */
    private fun parse(path: String): List<Segment> {
        if (path.isEmpty()) invalid(path, 0)
        val result = mutableListOf<Segment>()
        var cursor = 0
        val key = StringBuilder()
        while (cursor < path.length) {
            key.setLength(0)
            while (cursor < path.length && path[cursor] != '.' && path[cursor] != '[') {
                when (val character = path[cursor++]) {
                    '\\' -> {
                        if (cursor == path.length || path[cursor] !in ".[]\\") invalid(path, cursor - 1)
                        key.append(path[cursor++])
                    }
                    ']' -> invalid(path, cursor - 1)
                    else -> key.append(character)
                }
            }
            // An empty key means the part began with a dot or bracket, as in [0] or a..b.
            if (key.isEmpty()) invalid(path, cursor)
            appendSegment(result, Segment.Key(key.toString()))
            while (cursor < path.length && path[cursor] == '[') {
                val opening = cursor++
                val start = cursor
                while (cursor < path.length && path[cursor] in '0'..'9') cursor++
                if (cursor == start || cursor == path.length || path[cursor] != ']') invalid(path, opening)
                // toIntOrNull fails on digits that overflow Int, such as [99999999999], which is
                // reported at the opening bracket.
                appendSegment(
                    result,
                    Segment.Index(path.substring(start, cursor).toIntOrNull() ?: invalid(path, opening)),
                )
                cursor++
            }
            if (cursor < path.length) {
                if (path[cursor] != '.') invalid(path, cursor)
                // A dot must be followed by more text, so a path ending in a dot is rejected.
                if (++cursor == path.length) invalid(path, cursor)
            }
        }
        return result
    }

    private fun invalid(path: String, at: Int): Nothing =
        throw IllegalArgumentException("Invalid NBT path '$path' at offset $at")

    /**
     * Caps the number of segments a single path can produce.
     */
    private const val MAX_SEGMENTS = 512

    private fun appendSegment(result: MutableList<Segment>, segment: Segment) {
        if (result.size >= MAX_SEGMENTS) throw IllegalArgumentException("NBT path exceeds $MAX_SEGMENTS segments")
        result += segment
    }
}
