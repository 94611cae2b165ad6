/*
 * Parses dotted version text into three numbers and orders versions field by field, major first,
 * so 1.9 sorts before 1.12 rather than after it as text would.
 */
package me.dratavel.klib.compat

/** A server version such as 1.12.2, 1.21 (patch 0) or 26.1.2, ordered numerically. */
data class ServerVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<ServerVersion> {
    override fun compareTo(other: ServerVersion): Int =
        compareValuesBy(this, other, ServerVersion::major, ServerVersion::minor, ServerVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        private val FORMAT = Regex("(\\d+)\\.(\\d+)(?:\\.(\\d+))?")

        @JvmStatic
        fun of(major: Int, minor: Int, patch: Int): ServerVersion = ServerVersion(major, minor, patch)

        @JvmStatic
        fun parse(text: String): ServerVersion {
            // The trimmed text must match as a whole, so a prefix such as "v" or a fourth part
            // fails here with IllegalArgumentException.
            val match = requireNotNull(FORMAT.matchEntire(text.trim())) { "Malformed server version: $text" }
            val (major, minor, patch) = match.destructured
            // An absent third group gives a patch of 0, so "1.21" parses as 1.21.0.
            return ServerVersion(major.toInt(), minor.toInt(), patch.ifEmpty { "0" }.toInt())
        }
    }
}
