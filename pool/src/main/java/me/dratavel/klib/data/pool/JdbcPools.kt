/*
 * Adapts a DataSource into a JdbcSourceFactory backed by a DBCP connection pool, sized and timed
 * from JdbcPoolOptions; each invocation of the factory builds a fresh pool.
 */
package me.dratavel.klib.data.pool

import javax.sql.DataSource

import me.dratavel.klib.data.jdbc.JdbcSource
import me.dratavel.klib.data.jdbc.JdbcSourceFactory

import org.apache.commons.dbcp2.DataSourceConnectionFactory
import org.apache.commons.dbcp2.PoolableConnection
import org.apache.commons.dbcp2.PoolableConnectionFactory
import org.apache.commons.dbcp2.PoolingDataSource
import org.apache.commons.pool2.impl.GenericObjectPool
import org.apache.commons.pool2.impl.GenericObjectPoolConfig

/** Built-in JDBC connection-pool adapters. */
public class JdbcPools private constructor() {
    public companion object {
        @JvmStatic
        public fun dbcp(source: DataSource, options: JdbcPoolOptions): JdbcSourceFactory = JdbcSourceFactory {
            val connections = PoolableConnectionFactory(DataSourceConnectionFactory(source), null)
            connections.setValidationQueryTimeout(options.validationTimeout)
            val config = GenericObjectPoolConfig<PoolableConnection>()
            config.maxTotal = options.maxConnections
            // maxIdle equals maxTotal, so returned connections stay pooled, and minIdle 0 opens
            // none ahead of demand.
            config.maxIdle = options.maxConnections
            config.minIdle = 0
            config.jmxEnabled = false
            // Each borrow is validated within validationTimeout, so broken connections are
            // discarded before use.
            config.testOnBorrow = true
            config.setMaxWait(options.acquireTimeout)
            val pool = GenericObjectPool(connections, config)
            // The factory must know its pool before any borrow. On failure the pool is closed, any
            // cleanup error is added as suppressed, and the original is rethrown.
            try { connections.pool = pool; JdbcSource.owned(PoolingDataSource(pool)) { pool.close() } } catch (failure: Throwable) {
                try { pool.close() } catch (cleanup: Throwable) { failure.addSuppressed(cleanup) }
                throw failure
            }
        }
    }
}
