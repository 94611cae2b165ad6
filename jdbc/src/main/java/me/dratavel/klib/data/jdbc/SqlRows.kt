/*
 * Adapts a SqlRowMapper to a RowMapper: each row gets a new SqlRow, which the finally block
 * disables once the callback returns or throws.
 */
package me.dratavel.klib.data.jdbc

public class SqlRows private constructor() {
    public companion object {
        @JvmStatic
        public fun <T> mapper(mapper: SqlRowMapper<T>): RowMapper<T> = RowMapper { result ->
            val row = SqlRow(result)
            try {
                mapper.map(row)
            } finally {
                row.finish()
            }
        }
    }
}
