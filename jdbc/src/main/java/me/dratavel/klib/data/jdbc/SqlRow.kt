/*
 * Reads columns of a ResultSet's current row by name, valid only inside one mapper callback on its
 * creating thread. Each xxxOrNull method turns SQL NULL into Kotlin null, and its non-null partner
 * throws SQLException naming the column. Primitive getters return 0 or false for NULL, so
 * wasNull() is checked right after the read. finish, called by SqlRows.mapper, blocks any later
 * reads.
 */
package me.dratavel.klib.data.jdbc

import java.math.BigDecimal
import java.sql.ResultSet
import java.sql.SQLException
import java.time.Instant
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

public class SqlRow internal constructor(private val rows: ResultSet) {
    private val owner = Thread.currentThread()
    private var active = true

    private fun checkActive() {
        if (!active || Thread.currentThread() !== owner) {
            throw IllegalStateException("SQL row is only valid inside its mapper callback")
        }
    }

    /**
     * For example, string("name") on a NULL column throws SQLException "Required SQL column 'name'
     * is NULL".
     */
    private fun <T : Any> required(column: String, value: T?): T =
        value ?: throw SQLException("Required SQL column '$column' is NULL")

    public fun string(column: String): String = required(column, stringOrNull(column))
    public fun stringOrNull(column: String): String? {
        checkActive()
        return rows.getString(column)
    }

    public fun intValue(column: String): Int = required(column, intOrNull(column))
    public fun intOrNull(column: String): Int? {
        checkActive()
        // getInt returns 0 for NULL, so wasNull must be checked right after it, before any other
        // column read, to tell a real 0 from NULL.
        return rows.getInt(column).takeUnless { rows.wasNull() }
    }

    public fun longValue(column: String): Long = required(column, longOrNull(column))
    public fun longOrNull(column: String): Long? {
        checkActive()
        return rows.getLong(column).takeUnless { rows.wasNull() }
    }

    public fun booleanValue(column: String): Boolean = required(column, booleanOrNull(column))
    public fun booleanOrNull(column: String): Boolean? {
        checkActive()
        return rows.getBoolean(column).takeUnless { rows.wasNull() }
    }

    public fun decimal(column: String): BigDecimal = required(column, decimalOrNull(column))
    public fun decimalOrNull(column: String): BigDecimal? {
        checkActive()
        return rows.getBigDecimal(column)
    }

    public fun bytes(column: String): ByteArray = required(column, bytesOrNull(column))
    public fun bytesOrNull(column: String): ByteArray? {
        checkActive()
        // The copy keeps the caller's array separate from the one returned by the driver.
        return rows.getBytes(column)?.clone()
    }

    public fun uuid(column: String): UUID = required(column, uuidOrNull(column))
    public fun uuidOrNull(column: String): UUID? {
        checkActive()
        // Reads the UUID as text, matching how SqlArguments writes UUIDs to databases other than
        // PostgreSQL; a malformed string throws IllegalArgumentException.
        return rows.getString(column)?.let(UUID::fromString)
    }

    public fun instant(column: String): Instant = required(column, instantOrNull(column))
    public fun instantOrNull(column: String): Instant? {
        checkActive()
        // Uses the same UTC calendar as the Instant binding in SqlArguments, so a value read back
        // gives the same instant.
        return rows.getTimestamp(column, Calendar.getInstance(TimeZone.getTimeZone("UTC")))?.toInstant()
    }

    internal fun finish() {
        active = false
    }
}
