package me.dratavel.klib.data.jdbc

/** What differs between the supported databases: the binary column type, upserts and timeouts. */
enum class SqlDialect(internal val binaryType: String, internal val upsert: String) {
    MYSQL("LONGBLOB", "ON DUPLICATE KEY UPDATE entry_value = VALUES(entry_value)"),
    SQLITE("BLOB", "ON CONFLICT (namespace, entry_key) DO UPDATE SET entry_value = excluded.entry_value"),
    POSTGRESQL("BYTEA", "ON CONFLICT (namespace, entry_key) DO UPDATE SET entry_value = excluded.entry_value");

    /** Adds the connect timeout in the driver's own unit: pgJDBC takes seconds, MySQL and MariaDB milliseconds. */
    fun applyConnectTimeout(url: String, millis: Int): String {
        val separator = if ('?' in url) "&" else "?"
        return when (this) {
            POSTGRESQL -> "$url${separator}connectTimeout=${(millis + 999L) / 1000L}"
            MYSQL -> "$url${separator}connectTimeout=$millis"
            SQLITE -> url
        }
    }
}
