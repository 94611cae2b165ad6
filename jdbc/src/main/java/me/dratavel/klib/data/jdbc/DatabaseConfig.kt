package me.dratavel.klib.data.jdbc

import java.time.Duration
import java.util.Properties
import javax.sql.DataSource
import me.dratavel.klib.KLogger

/**
 * Validated construction recipe for a [Database]. No I/O occurs when the value is created.
 */
public class DatabaseConfig private constructor(builder: Builder) {
    /**
     * Resource factory executed only at open.
     */
    internal val factory: JdbcSourceFactory = builder.factory
    /**
     * Worker count.
     */
    internal val workers: Int = builder.workers
    /**
     * Bounded request queue capacity.
     */
    internal val queueCapacity: Int = builder.queueCapacity
    /**
     * JDBC statement timeout in seconds.
     */
    internal val statementTimeoutSeconds: Int = builder.statementTimeoutSeconds
    /**
     * Positive worker close timeout.
     */
    internal val closeTimeout = builder.closeTimeout
    /**
     * Optional migration engine.
     */
    internal val migrations: SqlMigrationEngine? = builder.migrations
    /**
     * Non-negative target migration version.
     */
    internal val targetVersion: Int = builder.targetVersion
    /**
     * Optional explicit logger; otherwise the scope logger or JDK fallback is used.
     */
    internal val logger: KLogger? = builder.logger

    public companion object {
        @JvmStatic public fun builder(factory: JdbcSourceFactory): Builder = Builder(factory)

        @JvmStatic public fun external(source: DataSource): Builder =
            Builder(JdbcSourceFactory { JdbcSource.external(source) })

        /**
         * Builds a configuration for a JDBC driver loaded through [loader], applying [connectTimeout]
         * to PostgreSQL, MySQL and MariaDB URLs.
         */
        @JvmStatic @JvmOverloads
        public fun driver(
            driverClass: String,
            loader: ClassLoader,
            url: String,
            properties: Properties,
            connectTimeout: Duration = Duration.ofSeconds(10)
        ): Builder {
            // The URL rewrite passes the timeout as an Int of milliseconds, so it must fit
            // 1..Int.MAX_VALUE; a sub-millisecond duration truncates to 0 and is rejected.
            require(connectTimeout.toMillis() in 1L..Int.MAX_VALUE.toLong()) { "connectTimeout must fit positive milliseconds" }
            val effectiveUrl = when {
                url.startsWith("jdbc:postgresql:") -> SqlDialect.POSTGRESQL.applyConnectTimeout(url, connectTimeout.toMillis().toInt())
                // MariaDB URLs reuse the MySQL timeout rewrite; URLs for any other driver pass
                // through unchanged.
                url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:") -> SqlDialect.MYSQL.applyConnectTimeout(url, connectTimeout.toMillis().toInt())
                else -> url
            }
            val dataSource = JdbcDataSources.driver(driverClass, loader, effectiveUrl, properties)
            return external(dataSource)
        }
    }

    /**
     * Mutable configuration builder until [build].
     */
    public class Builder(internal val factory: JdbcSourceFactory) {
        /**
         * Defaults used when a setter is not called: 2 workers, 128 queued requests, 30-second
         * statement and close timeouts, and no migrations.
         */
        internal var workers = 2
        internal var queueCapacity = 128
        internal var statementTimeoutSeconds = 30
        internal var closeTimeout = Duration.ofSeconds(30)
        internal var migrations: SqlMigrationEngine? = null
        internal var targetVersion = 0
        internal var logger: KLogger? = null

        public fun workers(value: Int): Builder = apply {
            require(value > 0); workers = value
        }

        public fun queueCapacity(value: Int): Builder = apply {
            require(value > 0); queueCapacity = value
        }

        /**
         * Sets positive whole seconds rounded up so an accepted operation never receives zero JDBC seconds.
         */
        public fun statementTimeout(value: Duration): Builder = apply {
            require(!value.isNegative && !value.isZero)
            // Any fraction rounds up: 1.2 s gives 1 + 1 = 2 and 500 ms gives 0 + 1 = 1. addExact
            // throws instead of wrapping near Long.MAX_VALUE.
            val seconds = Math.addExact(value.seconds, if (value.nano > 0) 1L else 0L)
            // The seconds are stored as an Int, so larger values are rejected rather than
            // truncated.
            require(seconds <= Int.MAX_VALUE)
            statementTimeoutSeconds = seconds.toInt()
        }

        public fun closeTimeout(value: Duration): Builder = apply {
            // Durations under one millisecond are rejected, because whole milliseconds must stay
            // positive.
            require(value.toMillis() > 0); closeTimeout = value
        }

        public fun migrations(engine: SqlMigrationEngine, target: Int): Builder = apply {
            // Target 0 is accepted.
            require(target >= 0)
            migrations = engine; targetVersion = target
        }

        public fun logger(value: KLogger): Builder = apply { logger = value }

        /**
         * The built config copies each value, so later builder calls do not change it.
         */
        public fun build(): DatabaseConfig = DatabaseConfig(this)
    }
}
