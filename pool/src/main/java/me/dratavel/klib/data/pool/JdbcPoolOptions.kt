/*
 * Holds the pool size and wait limits that JdbcPools.dbcp reads, and rejects non-positive values
 * at construction.
 */
package me.dratavel.klib.data.pool

import java.time.Duration

/** Bounded JDBC pool settings. */
public class JdbcPoolOptions @JvmOverloads constructor(
    internal val maxConnections: Int = 4,
    internal val acquireTimeout: Duration = Duration.ofSeconds(10),
    internal val validationTimeout: Duration = Duration.ofSeconds(5),
) {
    init {
        require(maxConnections > 0) { "maxConnections must be positive" }
        // The validation timeout is checked in whole seconds, so any value under one second fails.
        require(acquireTimeout.toMillis() > 0 && validationTimeout.seconds > 0) { "pool timeouts must be positive" }
    }
}
