package me.dratavel.klib.item.tag

/** Limits nesting depth and the total count of values and array elements while reading NBT text. */
internal class NbtTextBudget {
    private var count = 0

    /**
     * Each entered container also counts as one value.
     */
    fun enter(depth: Int) {
        require(depth <= MAX_DEPTH) { "NBT nesting exceeds $MAX_DEPTH" }
        elements(1)
    }

    fun elements(size: Int) {
        // Written as count <= MAX_ELEMENTS - size so count + size cannot overflow Int.
        require(size >= 0 && count <= MAX_ELEMENTS - size) {
            "NBT text exceeds $MAX_ELEMENTS values and array elements"
        }
        count += size
    }

    companion object {
        const val MAX_DEPTH = 512
        const val MAX_ELEMENTS = 1_048_576
    }
}
