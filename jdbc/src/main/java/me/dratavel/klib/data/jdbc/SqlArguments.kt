/*
 * Turns positional Kotlin values into a SqlParameters that binds them to a PreparedStatement in
 * order. `of` takes a snapshot when it is called, and the returned binder sends each value to
 * `bind`, which picks a JDBC setter by the value's runtime type. An unsupported type throws
 * IllegalArgumentException only when binding runs, not when `of` is called.
 */
package me.dratavel.klib.data.jdbc

import java.math.BigDecimal
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.sql.Types
import java.time.Instant
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

public class SqlArguments private constructor() {
    public companion object {
        @JvmStatic
        public fun of(vararg values: Any?): SqlParameters {
            // Byte arrays are copied so that changing the caller's array after `of` returns does
            // not change what gets bound; other values are held by reference.
            val snapshot = values.map { value -> if (value is ByteArray) value.clone() else value }
            return SqlParameters { statement ->
                snapshot.forEachIndexed { index, value -> bind(statement, index + 1, value) }
            }
        }

        private fun bind(statement: PreparedStatement, index: Int, value: Any?) {
            when (value) {
                null -> statement.setNull(index, Types.NULL)
                is SqlValue -> if (value.value == null) {
                    statement.setNull(index, value.sqlType)
                } else {
                    statement.setObject(index, value.value, value.sqlType)
                }
                is ByteArray -> statement.setBytes(index, value.clone())
                is BigDecimal -> statement.setBigDecimal(index, value)
                is Instant -> statement.setTimestamp(
                    index,
                    Timestamp.from(value),
                    Calendar.getInstance(TimeZone.getTimeZone("UTC")),
                )
                is UUID -> {
                    // The product name is read from connection metadata on every UUID bind.
                    val product = statement.connection.metaData.databaseProductName
                    // Only an exact "PostgreSQL" match gets the native UUID object; any other
                    // database gets the 36-character text form.
                    if (product == "PostgreSQL") statement.setObject(index, value) else statement.setString(index, value.toString())
                }
                is String -> statement.setString(index, value)
                is Int -> statement.setInt(index, value)
                is Long -> statement.setLong(index, value)
                is Boolean -> statement.setBoolean(index, value)
                is Double -> statement.setDouble(index, value)
                is Float -> statement.setFloat(index, value)
                is Short -> statement.setShort(index, value)
                is Byte -> statement.setByte(index, value)
                else -> throw IllegalArgumentException("Unsupported SQL argument type: ${value::class.java.name}; use SqlValue.typed or SqlParameters")
            }
        }
    }
}
