/*
 * Validates arguments and builds a PostgreSQL JDBC source whose URL carries connect, login and
 * socket timeouts. It then creates a LISTEN session over a copy of the channels and starts it
 * before returning. Each reconnect made by the session calls source.connection again.
 */
package me.dratavel.klib.data.postgresql

import java.util.LinkedHashSet
import java.util.Properties

import me.dratavel.klib.data.jdbc.JdbcDataSources

import org.postgresql.Driver

/** Java-facing factory for subscribing to an exact PostgreSQL notification set. */
public class PostgreSqlNotifications private constructor() {
    public companion object {
        @JvmStatic
        public fun listen(
            jdbcUrl: String,
            properties: Properties,
            channels: Set<String>,
            options: PostgreSqlListenOptions,
            listener: PostgreSqlNotificationListener,
        ): PostgreSqlListenSession {
            // The NUL check rejects characters that cannot appear in a quoted identifier; length
            // is checked against the server later.
            require(
                jdbcUrl.startsWith("jdbc:postgresql:")
            ) { "LISTEN requires a PostgreSQL JDBC URL" }
            require(
                channels.isNotEmpty() && channels.all { it.isNotBlank() && '\u0000' !in it }
            ) { "channels must contain non-blank identifiers without NUL" }
            // Copies only string-valued properties, including defaults, so later changes to the
            // caller's object are not seen.
            val copy = Properties()
            properties.stringPropertyNames().forEach {
                copy.setProperty(it, properties.getProperty(it))
            }
            // Rounds up to whole seconds, and the same value is used for all three timeouts.
            val seconds = (options.connectTimeout.toMillis() + 999) / 1000
            val url = jdbcUrl + (if ('?' in jdbcUrl) "&" else "?") +
                "connectTimeout=$seconds&loginTimeout=$seconds&socketTimeout=$seconds"
            val source = JdbcDataSources.driver(
                Driver::class.java.name,
                Driver::class.java.classLoader,
                url,
                copy,
            )
            // LinkedHashSet keeps the caller's channel order and detaches the session from later
            // changes to the set.
            val session = PostgreSqlListenSession(
                { source.connection }, LinkedHashSet(channels), options, listener
            )
            session.start()
            return session
        }
    }
}
