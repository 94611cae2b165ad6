/*
 * Wraps a DataSource that the factory opens on first use. Every DataSource call goes through the
 * synchronized source(), which shares the opened and closed fields with dispose(). Once disposed,
 * each delegated call throws IllegalStateException, whether or not the resource was ever opened.
 */
package me.dratavel.klib.data.jdbc

import java.io.PrintWriter
import java.sql.Connection
import java.util.logging.Logger
import javax.sql.DataSource
import me.dratavel.klib.scope.Disposable

/**
 * Opens the underlying resource lazily, at most once, and disposes it when closed.
 */
public class DatabaseSource(private val factory: JdbcSourceFactory) : DataSource, Disposable {
    private var opened: JdbcSource? = null
    private var closed = false

    @Synchronized private fun source(): DataSource {
        check(!closed) { "Database source is closed" }
        // If factory.open() throws, opened stays null, so the next call tries the factory again.
        return (opened ?: factory.open().also { opened = it }).dataSource
    }

    @Synchronized override fun dispose() {
        if (!closed) {
            closed = true
            // When nothing was opened there is nothing to release, but closed still blocks any
            // later open.
            opened?.dispose()
        }
    }

    override fun getConnection(): Connection = source().connection
    override fun getConnection(user: String?, password: String?): Connection = source().getConnection(user, password)
    override fun getLogWriter(): PrintWriter? = source().logWriter
    override fun setLogWriter(writer: PrintWriter?) {
        source().logWriter = writer
    }

    override fun setLoginTimeout(seconds: Int) {
        source().loginTimeout = seconds
    }

    override fun getLoginTimeout() = source().loginTimeout
    override fun getParentLogger(): Logger = source().parentLogger
    override fun isWrapperFor(type: Class<*>?) = source().isWrapperFor(type)
    override fun <T> unwrap(type: Class<T>?): T = source().unwrap(type)
}
