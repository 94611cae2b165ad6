/*
 * Validates PostgreSQL connection, worker-queue and timeout settings at construction, and turns
 * the connection settings into pgJDBC driver Properties for PostgreSqlDatabase.
 */
package me.dratavel.klib.data.pool

import java.time.Duration
import java.util.Properties

/** PostgreSQL connection, worker-pool, and per-transaction time limits. */
public class PostgreSqlDatabaseOptions(
    public val url: String,
    private val user: String,
    private val password: String,
    private val applicationName: String,
    public val workers: Int = 4,
    public val queueCapacity: Int = 256,
    public val connectionTimeout: Duration = Duration.ofSeconds(5),
    public val socketTimeout: Duration = Duration.ofSeconds(30),
    public val statementTimeout: Duration = Duration.ofSeconds(15),
    public val lockTimeout: Duration = Duration.ofSeconds(5),
    public val idleTransactionTimeout: Duration = Duration.ofSeconds(60),
    public val closeTimeout: Duration = Duration.ofSeconds(20),
) {
    init {
        require(url.startsWith("jdbc:postgresql:")) { "A PostgreSQL JDBC URL is required" }
        require(workers > 0 && queueCapacity > 0) { "Workers and queue capacity must be positive" }
        require(connectionTimeout.toMillis() > 0 && socketTimeout.seconds > 0 && closeTimeout.toMillis() > 0)
        // Zero is allowed for these and means no limit to PostgreSQL. The Int.MAX_VALUE
        // millisecond cap keeps the SET LOCAL values in range.
        require(listOf(statementTimeout, lockTimeout, idleTransactionTimeout).all { !it.isNegative && it.toMillis() <= Int.MAX_VALUE })
    }

    public fun properties(): Properties = Properties().apply {
        setProperty("user", user)
        setProperty("password", password)
        setProperty("ApplicationName", applicationName)
        // pgJDBC takes this in whole seconds, and the floor of 1 turns a sub-second timeout such
        // as 500 ms into 1 rather than 0.
        setProperty("connectTimeout", maxOf(1L, connectionTimeout.seconds).toString())
        // init already guarantees at least one second here.
        setProperty("socketTimeout", socketTimeout.seconds.toString())
        setProperty("tcpKeepAlive", "true")
    }
}
