package me.dratavel.klib.data.jdbc

/**
 * A JDBC parameter with an explicit `java.sql.Types` value.
 */
public class SqlValue private constructor(
    internal val value: Any?,
    internal val sqlType: Int,
) {
    /**
     * With a private constructor, every instance passes through typed or nullOf, so the ByteArray
     * clone cannot be skipped; other mutable values are kept by reference.
     */
    public companion object {
        /**
         * Wraps a parameter value with a JDBC SQL type constant.
         *
         * The [sqlType] should be one of `java.sql.Types` values, for example
         * `Types.VARCHAR`, `Types.INTEGER`, or `Types.TIMESTAMP_WITH_TIMEZONE`.
         * ByteArray values are cloned so later changes to the caller's array
         * do not affect the wrapper.
         */
        @JvmStatic
        public fun typed(value: Any?, sqlType: Int): SqlValue =
            SqlValue(if (value is ByteArray) value.clone() else value, sqlType)

        /** Creates a NULL parameter with the supplied JDBC SQL type. */
        @JvmStatic
        public fun nullOf(sqlType: Int): SqlValue =
            SqlValue(null, sqlType)
    }
}
